/*
 * Shows a camera's hardware revision and firmware version and drives its firmware upgrade.
 * onCreate resolves the camera from the "CAMERA_ID" extra, finishing if none is found. It then
 * fetches the upgrade manager and camera controller and binds the info. When an upgrade is
 * possible, the available version is fetched off the main thread and a button is offered that
 * opens FirmwareChangeLogActivity. Between onResume and onPause the screen follows the camera's
 * upgrade events. A running event hides the buttons and shows progress. A finished event goes to
 * the controller, hides progress and rebinds the info. One CompositeDisposable holds both
 * subscriptions, and onPause clears it.
 */
package com.norlenex.nubo.feature.firmware.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;
import com.norlenex.nubo.feature.firmware.changelog.FirmwareChangeLogActivity;

import app.log.Logger;
import app.camera.events.FirmwareEvent;
import app.camera.manager.api.CameraController;
import app.camera.manager.api.CameraSettings;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.camera.model.firmware.FirmwareVersion;
import app.events.Camera;
import core.mobile.app.databinding.FirmwareSettingsBinding;
import app.device.ColorResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class FirmwareSettingsActivity
        extends BaseTrackedActivity {
    private final static String TAG = "FirmwareSettingsActivit";
    private FirmwareSettingsBinding binding;

    private Camera camera;
    private FirmwareUpgradeManager firmwareManager;
    private CameraController firmwareUpgradeFlow;

    /**
     * clear() in onPause disposes the version fetch and the event subscription but leaves the
     * container usable for the next resume's subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // UPGRADE LOGIC FUNCTIONS
    private void handleUpgradeEvent(FirmwareEvent event) throws Exception {
        // A finished event is reported to the controller with the camera name. Then bindCameraInfo
        // recomputes the upgrade button and may fetch the change log again.
        if (event.isFinished()) {
            firmwareUpgradeFlow
                    .onFirmwareEvent(this, event,
                            camera.getName());
            binding.progressLayout.setVisibility(View.GONE);
            bindCameraInfo();
        } else {
            // Every unfinished event goes here, including statuses the switch below ignores, so
            // both buttons are hidden for all of them.
            updateUpgradeProgress(event);
        }
    }

    private void showConfirmDialog() {
        firmwareUpgradeFlow
                .createDialog(this, camera, false)
                .show();
    }

    private void updateUpgradeProgress(FirmwareEvent event) {
        binding.upgradeButton.setVisibility(View.GONE);
        binding.changeLogButton.setVisibility(View.GONE);
        binding.progressLayout.setVisibility(View.VISIBLE);

        // Initializing and Uploading show a percentage, e.g. progress 42 gives "42%". Locale.US
        // keeps the digits the same whatever the device locale. Statuses not listed leave the
        // previous title and text in place.
        switch (event.getStatus()) {
            case Initializing:
            case Uploading:
                binding.progressTitle.setText(R.string.DownloadingFirmware);
                binding.progressText.setText(String.format(
                        Locale.US, "%d%%", event.getProgress()));
                break;

            case Upgrading:
            case Restarting:
            case Ping:
                binding.progressTitle.setText(R.string.InstallingFirmware);
                binding.progressText.setText("");
                break;

            default:
                break;
        }
    }

    // INITIALIZATION LOGIC
    private void setupListeners() {
        binding.backButton
                .setOnClickListener(this::onBackClicked);
    }

    public static Intent createIntent(Context context, long cameraId) {
        Intent intent = new Intent(context, FirmwareSettingsActivity.class);
        // The key must match the one read in onCreate, where a missing extra gives -1.
        intent.putExtra("CAMERA_ID", cameraId);
        return intent;
    }

    private void bindCameraInfo() {
        CameraSettings cameraSettings = M2Application.getCameraSettings();

        String cameraRev = cameraSettings.getRevision(camera.getId());
        binding.revisionItem.setValue(cameraRev, ColorResolver.getColor(R.color.dark));
        binding.revisionItem.setArrowVisible(false);

        String cameraFw = cameraSettings.getFirmwareVersion(camera.getId());
        binding.firmwareItem.setValue(cameraFw, ColorResolver.getColor(R.color.dark));
        binding.firmwareItem.setArrowVisible(false);
        // The listener is set again on each bind, replacing the earlier one rather than adding a
        // second.
        binding.upgradeButton
                .setOnClickListener(this::onUpgradeClicked);

        boolean upgradable = cameraSettings.canUpgradeFirmware(camera);
        // Visibility is recomputed on every bind, so after a finished upgrade the button
        // disappears if the settings no longer report the camera as upgradable.
        binding.upgradeButton.setVisibility(upgradable ? View.VISIBLE : View.GONE);
        if (upgradable) {
            // The fetch runs on the io scheduler and its result is delivered on the main thread,
            // because showChangeLog touches views. A failure is only logged, leaving the
            // change-log button as it was.
            disposables.add(M2Application.getFirmwareRepository()
                    .getFirmwareVersion(camera.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showChangeLog, throwable ->
                            Logger.error(TAG, "getFirmwareVersion()::Failed: " + throwable.getMessage())));
        }
    }

    /**
     * Offers the update's change log while no upgrade is in progress.
     */
    private void showChangeLog(FirmwareVersion firmware) {
        // The fetch is asynchronous, so its result can arrive after an upgrade event has already
        // shown progress; this check keeps the button hidden then.
        if (binding.progressLayout.getVisibility() == View.VISIBLE) return;
        binding.changeLogButton.setText(getString(R.string.WhatsNew, firmware.getAvailableVersion()));
        binding.changeLogButton.setVisibility(View.VISIBLE);
        // The listener captures this FirmwareVersion, so the button opens the log and version from
        // the most recent successful fetch.
        binding.changeLogButton.setOnClickListener(view -> startActivity(FirmwareChangeLogActivity
                .createIntent(this, firmware.getChangeLog(), firmware.getAvailableVersion(), camera.getId())));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onUpgradeClicked(View view) {
        showConfirmDialog();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_firmware_settings);

        Intent intent = null;
        // The camera lookup uses -1 when the extra is absent. A failed lookup finishes and returns
        // before the managers are fetched or any views are bound.
        if ((intent = getIntent()) != null) {
            long cameraId;
            if ((camera = M2Application.getCameraRepository().getCamera(cameraId = intent.getLongExtra("CAMERA_ID", -1)))
                    == null) {
                Logger.error(TAG, "onCreate()::No camera found for ID=" + cameraId);
                // An activity finished inside onCreate is destroyed without reaching onResume or
                // onPause, so those methods never run with a null camera.
                finish();
                return;
            }
        }

        this.firmwareManager = M2Application.getManagers().getFirmwareUpgradeManager();
        this.firmwareUpgradeFlow = M2Application.getManagers().getCameraController();

        setupListeners();
        bindCameraInfo();
    }

    @Override public void onPause() {
        super.onPause();

        // Stops the job monitoring that onResume started with observeJobs for the same camera.
        this.firmwareManager.cancelJobs(camera.getId());
        disposables.clear();
    }

    @Override public void onResume() {
        super.onResume();

        // Monitoring starts before subscribing, and each resume is paired with the cancelJobs
        // call in onPause.
        this.firmwareManager.observeJobs(camera.getId());
        // Events are observed on the main thread because handleUpgradeEvent updates views. If
        // handleUpgradeEvent throws, the error consumer logs it and the subscription ends until
        // the next resume.
        disposables.add(
                firmwareManager
                        .observeUpdates(camera.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(firmwareEvent -> handleUpgradeEvent(firmwareEvent), throwable -> {
                            Logger.error(TAG, "getFirmwareUpgradeFlowable()::Failed: " + throwable.getMessage());
                        })
        );
    }

}
