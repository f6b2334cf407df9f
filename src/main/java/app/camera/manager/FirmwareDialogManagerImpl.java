package app.camera.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.camera.manager.api.CameraController;
import app.camera.manager.api.CameraSettings;
import app.events.Camera;
import app.camera.events.FirmwareEvent;
import app.camera.events.FirmwareUpdateStatus;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.device.ColorResolver;
import app.device.SpannableUtils;
import lib.core.thread.BackgroundRunner;

import io.reactivex.Observable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows firmware update prompts one camera at a time. Each dialog's dismiss listener starts the
 * next prompt. Shown and skipped cameras are tracked in memory until release().
 */
public class FirmwareDialogManagerImpl implements CameraController {
    private static final long DISMISS_DELAY_MILLIS = 3000L;

    /*-****************************-*/
    /*-             Fields         -*/
    /*-****************************-*/
    private ScheduledExecutorService scheduler;
    /**
     * Cameras whose prompt is on screen, so the same camera is never prompted twice at once.
     */
    private final Set<Long> shownCameraIds = new HashSet<>();
    /**
     * Set by the "not now for all" button and consumed once when that prompt is dismissed.
     */
    private final AtomicBoolean skipAllRequested = new AtomicBoolean();
    /**
     * Cameras already answered in a prompt. Only release() or a Success event clears an entry.
     */
    private final Set<Long> skippedCameraIds = new HashSet<>();

    /*-*****************************-*/
    /*-    Private Helper Methods    -*/
    /*-*****************************-*/
    private SpannableString formatMessage(final String message, final String name) {
        // message must contain a format placeholder for the name. The name is then highlighted in
        // the light color.
        final String format = String.format(message, name);
        final int color = ColorResolver.getColor(R.color.light);
        return SpannableUtils.highlight(format, name, color);
    }

    /**
     * ref is filled only after build() in createDialog. Button actions therefore read the dialog
     * from ref when clicked, not when built.
     */
    private AlertDialogBuilder createUpdateDialog(final Context context, final Camera camera, final AtomicReference<Dialog> ref, final boolean showSkipAll) {
        final long cameraId = camera.getId();
        final String cancel = context.getString(R.string.NotNow);
        final String positive = context.getString(R.string.Install);
        final String message = context.getString(R.string.UpdateFirmwareInfoTextCM);
        final AlertDialogBuilder builder = new AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.PleaseUpdateFirmware))
                .setMessage(formatMessage(message, camera.getName()))
                .setCancelable(false)
                .setPositiveButton(positive)
                .setPositiveAction(() -> onInstallClicked(cameraId, context, ref))
                .setNegativeButton(cancel)
                .setNegativeAction(() -> onNotNowClicked(cameraId, ref));

        // The neutral button exists only when showSkipAll is true.
        if (showSkipAll) {
            final String notNowAll = context.getString(R.string.NotNowForAllMyCameras);
            builder.addNeutralButton(notNowAll, () -> onNotNowAllClicked(cameraId, ref));
        }

        return builder;
    }

    private AlertDialogBuilder createFailureDialog(final Context context, final String name) {
        final String title = context.getString(R.string.FirmwareUpdateFailedTitle);
        final String button = context.getString(R.string.GotIt);
        final String message = context.getString(R.string.FirmwareUpdateFailedText);
        return new AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(formatMessage(message, name))
                .setPositiveButton(button);
    }

    private AlertDialogBuilder createSuccessDialog(final Context context, final String name) {
        final String title = context.getString(R.string.NewFirmwareInstalled);
        final String gotIt = context.getString(R.string.GotIt);
        final String message = context.getString(R.string.SuccessFirmwareInfo);
        // Shares its key with the check in showSuccessMessage, so "don't show again" suppresses
        // later success dialogs.
        return new AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(formatMessage(message, name))
                .setPositiveButton(gotIt)
                .setDontShowAgainKey("FIRMWARE_SUCCESS_MESSAGE");
    }

    private void installFirmware(final Context context, final Dialog dialog, final long cameraId) {
        // The user wants to install the new firmware. Mark the camera as updating.
        final CameraSettings settings = M2Application.getCameraSettings();
        // The updating flag must be set before dismiss(). The dismiss listener reads it to delay
        // the next prompt and to report installing to the listener.
        settings.setUpdatingFirmware(cameraId, true);

        // Start the firmware update process.
        M2Application.getManagers().getFirmwareUpgradeManager().upgrade(cameraId);
        dialog.dismiss();
    }

    /**
     * The camera is marked skipped so it is not prompted again while installing. A Success event
     * unmarks it.
     */
    private void onInstallClicked(final long cameraId, final Context context, final AtomicReference ref) {
        // The user wants to install the new firmware right away.
        skippedCameraIds.add(cameraId);
        installFirmware(context, (Dialog) ref.get(), cameraId);
    }

    private void onNotNowClicked(final long cameraId, final AtomicReference ref) {
        // The user doesn't want to install the new firmware right away.
        skippedCameraIds.add(cameraId);
        ((Dialog) ref.get()).dismiss();
    }

    private void onNotNowAllClicked(final long cameraId, final AtomicReference ref) {
        // The user doesn't want to install any firmware updates for all cameras at this time.
        // Set a flag to honor the user's request and dismiss the dialog.
        skippedCameraIds.add(cameraId);
        // Must be set before dismiss(), because the dismiss listener consumes the flag.
        skipAllRequested.set(true);
        ((Dialog) ref.get()).dismiss();
    }

    private void showNextPrompt(final Context context, final Set camerasSet, final boolean showSkipAll, final FirmwareUpdateListener listener) {
        // Show next update prompt if necessary.
        promptForUpdates(context, camerasSet, showSkipAll, listener);
    }

    private void onDialogDismissed(final long cameraId, final Set camerasSet, final FirmwareUpdateListener listener, final Runnable runnable, final DialogInterface dialog) {
        // The prompt is no longer shown to the user, handle what comes next.
        onPromptDismissed(cameraId, camerasSet, listener, runnable);
    }

    private void showFailureDialog(final Context context, final String name) {
        final Dialog dialog = createFailureDialog(context, name).build();
        dialog.show();
    }

    private void showSuccessDialog(final Context context, final String name) {
        final Dialog dialog = createSuccessDialog(context, name).build();
        dialog.show();
    }

    /*-*****************************-*/
    /*-      Private Methods       -*/
    /*-*****************************-*/
    private void onPromptDismissed(final long cameraId, final Set<Camera> upgradableCameras, final FirmwareUpdateListener listener, final Runnable runnable) {
        // At this point, the prompt is no longer shown to the user. If a firmware update is
        // currently installing, wait a few seconds before starting up another prompt.
        shownCameraIds.remove(cameraId);

        // compareAndSet clears the flag so it applies to this dismissal only. All remaining
        // cameras become skipped, and the chain ends without notifying the listener or showing
        // another prompt.
        if (skipAllRequested.compareAndSet(true, false)) {
            final List<Long> list = Observable.fromIterable(upgradableCameras)
                    .map(Camera::getId)
                    .toList()
                    .blockingGet();
            skippedCameraIds.addAll(list);
            return;
        }

        final CameraSettings settings = M2Application.getCameraSettings();
        // True when installFirmware ran for this camera.
        final boolean installing = settings.isUpdatingFirmware(cameraId);

        if (listener != null) {
            listener.onCameraHandled(cameraId, installing);
        }

        // If a firmware update is currently installing, wait and then show the next prompt.
        // If not, show the next prompt right away.
        if (installing) {
            // Waits 3 seconds before the next prompt. scheduler is null until start(), so start()
            // must run first.
            scheduler.schedule(() -> BackgroundRunner.run(runnable), DISMISS_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            runnable.run();
        }
    }

    /*-********************************-*/
    /*-      Public Methods       -*/
    /*-********************************-*/
    @Override
    public boolean isSkipped(final long cameraId) {
        // Returns true for cameras answered in any prompt since the last release().
        return skippedCameraIds.contains(cameraId);
    }

    /**
     * Consumes the given set: each call removes one camera, so the set must be mutable. Cameras
     * that are already updating or already shown are skipped by recursion.
     */
    @Override
    public void promptForUpdates(final Context context, final Set<Camera> upgradableCameras, final boolean showSkipAll, final FirmwareUpdateListener listener) {
        // No more cameras to update so stop.
        if (upgradableCameras.isEmpty()) return;

        // Take the first camera out of the list to process next.
        final Camera camera = upgradableCameras.iterator().next();
        // This same shrinking set drives every later prompt in the chain.
        upgradableCameras.remove(camera);
        final long cameraId = camera.getId();

        // Get the manager.
        final CameraSettings settings = M2Application.getCameraSettings();

        // If we're currently updating camera, don't show updates for this camera.
        if (settings.isUpdatingFirmware(cameraId)) {
            promptForUpdates(context, upgradableCameras, showSkipAll, listener);
            return;
        }

        // If we're currently showing a prompt for this camera, stop
        // processing this camera and continue the others.
        if (shownCameraIds.contains(cameraId)) {
            promptForUpdates(context, upgradableCameras, showSkipAll, listener);
            return;
        }

        // Mark the camera ID as shown so we don't show it twice at once.
        shownCameraIds.add(cameraId);

        // Create update dialog.
        final Dialog dialog = createDialog(context, camera, showSkipAll);

        // Setup callbacks to show future prompts.
        final Runnable runnable = () -> showNextPrompt(context, upgradableCameras, showSkipAll, listener);
        // Every way of closing the dialog (install, not now, not now for all) ends here and
        // continues the chain.
        dialog.setOnDismissListener((di) -> onDialogDismissed(cameraId, upgradableCameras, listener, runnable, di));

        // Finally show the prompt.
        dialog.show();
    }

    @Override
    public void onFirmwareEvent(final Context context, final FirmwareEvent event, final String name) {
        // Show success or failure messages when the firmware job completes.
        final FirmwareUpdateStatus status = event.getStatus();

        switch (status) {
            case Success: {
                // After a successful install the camera may be prompted again.
                skippedCameraIds.remove(event.getCameraId());
                showSuccessMessage(context, name);
                break;
            }
            // Other statuses show nothing.
            case Error:
            case ClientError: {
                showFailure(context, name);
                break;
            }
        }
    }

    @Override
    public Dialog createDialog(final Context context, final Camera camera, final boolean showSkipAll) {
        // Create the camera update dialog.
        final AtomicReference<Dialog> dialog = new AtomicReference<>();
        final AlertDialogBuilder builder = createUpdateDialog(context, camera, dialog, showSkipAll);
        // The reference must be set before the dialog is shown, so button actions can dismiss it.
        dialog.set(builder.build());
        return dialog.get();
    }

    @Override
    public void release() {
        shownCameraIds.clear();
        // Clears all session state so the next prompt chain starts fresh.
        skipAllRequested.set(false);
        skippedCameraIds.clear();
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    @Override
    public void showSuccessMessage(final Context context, final String name) {
        final SharedPreferences preferences = M2Application.getPreferences();
        // Set through the success dialog's "don't show again" key.
        final boolean shown = preferences.getBoolean("FIRMWARE_SUCCESS_MESSAGE", false);
        if (shown) return;

        BackgroundRunner.run(() -> showSuccessDialog(context, name));
    }

    @Override
    public void start() {
        // A new executor is created on each start(). stop() and release() shut it down.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    @Override
    public void showFailure(final Context context, final String name) {
        BackgroundRunner.run(() -> showFailureDialog(context, name));
    }
}
