/*
 * Shows one switch for each detection kind the camera supports and keeps a local bit mask of the
 * kinds that are on. onCreate reads the camera id and the starting mask from the intent and loads
 * the camera's capabilities off the main thread. bindDetectionRows then reveals and presets the
 * matching rows and adds their bits to detectionMask. Each switch goes through onDetectionToggled,
 * which updates detectionMask and sends either the single flag or its complement to the detection
 * manager, and refuses to turn off the last enabled kind. All subscriptions share one
 * CompositeDisposable that onPause clears.
 */
package com.norlenex.nubo.feature.detections;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

import app.events.DetectionTypes.DetectionCapabilities;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.log.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CameraDetectionsActivity extends AppCompatActivity {

    private static final String logTag = "CameraDetectionsActivit";
    private static final String EXTRA_MASK = "MASK";

    /**
     * Holds the capabilities load and every update request; clear() in onPause disposes them but
     * leaves the container usable for later adds.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Dialog dialog;

    private long cameraId;

    /**
     * Starts at 0 and gains bits only in the bind methods, for rows the camera supports, so
     * incoming bits for unsupported kinds never enter it; for example mask 3 on a camera with only
     * video gives 2.
     */
    private int detectionMask = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this slide animation replaces the default exit transition of the
        // finishing activity.
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_detections);

        findViewById(R.id.ic_back).setOnClickListener(this::onBackClicked);

        // A missing camera id reads as -1 and a missing mask as 0, which leaves every shown switch
        // unchecked.
        cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        final int mask = getIntent().getIntExtra(EXTRA_MASK, 0);

        final SettingsButton rowVideoType = findViewById(R.id.row_video_type);
        final SettingsButton rowPirType = findViewById(R.id.row_pir_type);
        final SettingsButton rowSoundType = findViewById(R.id.row_sound_type);
        final SettingsButton rowDoorbellType = findViewById(R.id.row_doorbell_type);

        final View dividerVideo = findViewById(R.id.divider_video);
        final View dividerPir = findViewById(R.id.divider_pir);
        final View dividerSound = findViewById(R.id.divider_sound);

        // Capabilities are fetched on the io scheduler and bound on the main thread because
        // binding touches views; a failure is only logged and no row is bound.
        disposables.add(M2Application.cameraRepository().getDetectionCapabilities(cameraId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                capabilities -> bindDetectionRows(
                    mask, rowVideoType,
                    dividerVideo,
                    rowPirType, dividerPir,
                    rowSoundType, dividerSound,
                    rowDoorbellType, capabilities
                ),
                throwable -> Logger.exception(logTag, "getDetectionCapabilities()::Failure", throwable)
            )
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Dismissing keeps the dialog from outliving the paused screen, and clearing also cancels
        // a capabilities load that has not returned yet.
        disposables.clear();
    }

    /**
     * The extras use the same keys that onCreate reads back.
     */
    public static Intent createIntent(final Context context, final long cameraId, final int mask) {
        final Intent intent = new Intent(context, CameraDetectionsActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        intent.putExtra(EXTRA_MASK, mask);
        return intent;
    }

    private void onVideoToggled(final CompoundButton button, final boolean value) {
        // Video uses bit 2; -3 is its complement, so the off case clears only that bit.
        onDetectionToggled(button, value, 2, -3);
    }

    /**
     * Sends the value as given, a single flag to set or a complement to clear, not the whole
     * detectionMask; the result is only logged and detectionMask is not changed by it.
     */
    private void updateDetectionMask(final int property) {
        disposables.add(M2Application
            .managers()
            .detectionManager()
            .updateDetectionProperties(cameraId, property)
            .subscribe(
                () -> Logger.debug(logTag, "updateDetectionProperties()::Success"),
                throwable -> Logger.exception(logTag, "updateDetectionProperties()::Failure", throwable)
            )
        );
    }

    private void bindDetectionRows(
        final int mask,
        final SettingsButton rowVideoType,
        final View dividerVideo,
        final SettingsButton rowPirType,
        final View dividerPir,
        final SettingsButton rowSoundType,
        final View dividerSound,
        final SettingsButton rowDoorbellType,
        final DetectionCapabilities capabilities
    ) throws Exception {
        // When only one kind is supported, every shown row is disabled so that kind cannot be
        // switched off, and an explaining text is shown.
        final boolean isSingleDetection = isSingleDetection(capabilities);
        if (isSingleDetection) {
            showSingleDetectionText();
        }
        // A divider under a row is made visible only when some later row will also be shown; for
        // example video plus doorbell shows dividerVideo and leaves the pir and sound dividers as
        // the layout sets them.
        if (capabilities.hasVideo()) {
            bindVideoRow(mask, rowVideoType, isSingleDetection);
            if (capabilities.hasPir() || capabilities.hasSound() || capabilities.hasDoorbell()) {
                dividerVideo.setVisibility(View.VISIBLE);
            }
        }
        if (capabilities.hasPir()) {
            bindPirRow(mask, rowPirType, isSingleDetection);
            if (capabilities.hasSound() || capabilities.hasDoorbell()) {
                dividerPir.setVisibility(View.VISIBLE);
            }
        }
        if (capabilities.hasSound()) {
            bindSoundRow(mask, rowSoundType, isSingleDetection);
            if (capabilities.hasDoorbell()) {
                dividerSound.setVisibility(View.VISIBLE);
            }
        }
        if (capabilities.hasDoorbell()) {
            bindDoorbellRow(mask, rowDoorbellType, isSingleDetection);
        }
    }

    private void bindDoorbellRow(
        final int mask,
        final SettingsButton rowDoorbellType,
        final boolean isSingleDetection
    ) {
        // Doorbell is bit 8; for example mask 12 sets it and mask 4 does not.
        final boolean hasDoorbell = (mask & 8) == 8;
        detectionMask |= (hasDoorbell ? 8 : 0);
        // The switch is preset before its listener is attached, so this preset does not go through
        // onDoorbellToggled.
        rowDoorbellType.setSwitchChecked(hasDoorbell);
        rowDoorbellType.setSwitchListener(this::onDoorbellToggled);
        rowDoorbellType.setVisibility(View.VISIBLE);
        rowDoorbellType.setEnabled(!isSingleDetection);
    }

    private void onDoorbellToggled(final CompoundButton button, final boolean enabled) {
        // -9 is the complement of 8.
        onDetectionToggled(button, enabled, 8, -9);
    }

    private void bindPirRow(
        final int mask,
        final SettingsButton rowPirType,
        final boolean isSingleDetection
    ) {
        // PIR is bit 4, cleared in onPirToggled with its complement -5.
        final boolean hasPir = (mask & 4) == 4;
        detectionMask |= (hasPir ? 4 : 0);
        rowPirType.setSwitchChecked(hasPir);
        rowPirType.setSwitchListener(this::onPirToggled);
        rowPirType.setVisibility(View.VISIBLE);
        rowPirType.setEnabled(!isSingleDetection);
    }

    private void onPirToggled(final CompoundButton button, final boolean value) {
        onDetectionToggled(button, value, 4, -5);
    }

    private void bindVideoRow(
        final int mask,
        final SettingsButton rowVideoType,
        final boolean isSingleDetection
    ) {
        final boolean hasVideo = (mask & 2) == 2;
        detectionMask |= (hasVideo ? 2 : 0);
        rowVideoType.setSwitchChecked(hasVideo);
        rowVideoType.setSwitchListener(this::onVideoToggled);
        rowVideoType.setVisibility(View.VISIBLE);
        rowVideoType.setEnabled(!isSingleDetection);
    }

    private void onSoundToggled(final CompoundButton button, final boolean value) {
        // Sound is bit 1, cleared with its complement -2.
        onDetectionToggled(button, value, 1, -2);
    }

    private void bindSoundRow(
        final int mask,
        final SettingsButton rowSoundType,
        final boolean isSingleDetection
    ) {
        final boolean hasSound = (mask & 1) == 1;
        detectionMask |= (hasSound ? 1 : 0);
        rowSoundType.setSwitchChecked(hasSound);
        rowSoundType.setSwitchListener(this::onSoundToggled);
        rowSoundType.setVisibility(View.VISIBLE);
        rowSoundType.setEnabled(!isSingleDetection);
    }

    /**
     * Counts the four capability flags and returns true only for exactly one, so a camera with
     * none gets false and shows no rows.
     */
    private boolean isSingleDetection(final DetectionCapabilities capabilities) {
        int detectionCount = 0;
        if (capabilities.hasSound()) {
            detectionCount++;
        }
        if (capabilities.hasDoorbell()) {
            detectionCount++;
        }
        if (capabilities.hasPir()) {
            detectionCount++;
        }
        if (capabilities.hasVideo()) {
            detectionCount++;
        }
        return detectionCount == 1;
    }

    private void showCannotDisableDialog() {
        // The dialog is not cancelable, so it closes only through its GotIt action or in onPause;
        // the reference is kept so both can dismiss it.
        dialog = new AlertDialogBuilder(this)
            .setTitle(getString(R.string.UnableToTurnOffAllDetections))
            .setMessage(getString(R.string.ByTurningOffAllDetectionsYourCameraWillNotDetectAnything))
            .setPositiveButton(getString(R.string.GotIt))
            .setPositiveAction(this::dismissDialog)
            .setCancelable(false)
            .build();
        dialog.show();
    }

    // flagOff is the complement of flagOn; the last remaining detection cannot be turned off.
    private void onDetectionToggled(
        final CompoundButton button,
        final boolean enabled,
        final int flagOn,
        final int flagOff
    ) {
        if (enabled) {
            // The local mask changes at once, before the request completes, so the next off-toggle
            // check already sees it.
            detectionMask |= flagOn;
            updateDetectionMask(flagOn);
        } else {
            // detectionMask & flagOff keeps every bit except flagOn, and zero means no other kind
            // is on; for example mask 6 turning video off gives 6 & -3 = 4, so the bit is cleared
            // and -3 sent, while mask 2 gives 0, so the dialog shows and the switch is put back
            // on.
            if ((detectionMask & flagOff) == 0) {
                showCannotDisableDialog();
                button.setChecked(true);
            } else {
                detectionMask &= flagOff;
                updateDetectionMask(flagOff);
            }
        }
    }

    private void dismissDialog() {
        // Reached only from the dialog's positive action, after showCannotDisableDialog has set
        // the field.
        dialog.dismiss();
    }

    private void showSingleDetectionText() {
        findViewById(R.id.text_single_detection).setVisibility(View.VISIBLE);
    }

    private void onBackClicked(final View view) {
        onBackPressed();
    }
}
