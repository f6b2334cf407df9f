/*
 * Shows a camera's advanced video settings (rotation, exposure, backlight and night view) and lets
 * the user open a detail screen for a setting or restore the defaults. On every onResume it shows
 * the loading state and fetches the camera's video capabilities and its current settings in
 * parallel, then zips the two results. Each request falls back to an empty object on error. A
 * setting's row is filled with its translated current value when the camera supports it, and it
 * becomes clickable only when there is a real choice. Requests are cleared in onPause, so each
 * resume loads afresh, which also brings in changes made on a detail screen.
 */
package com.norlenex.nubo.feature.camerasettings.advanced;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.core.base.data.entity.VideoSettings;
import app.events.VideoTypes.VideoCapabilities;
import app.api.camera.CameraService;
import app.camera.manager.CameraContract.CameraCapabilitySource;
import app.core.base.databinding.ActivityAdvancedVideoSettingsBinding;
import app.log.Logger;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.mobile.core.ui.settings.video.SettingOptions;
import app.device.ColorResolver;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdvancedVideoSettingsActivity extends BaseTrackedActivity {
    private static final String TAG = "AdvancedVideoSettingsAc";

    private final CompositeDisposable disposables = new CompositeDisposable();

    private ActivityAdvancedVideoSettingsBinding binding;
    private CameraCapabilitySource capabilitySource;
    private CameraService connectionService;

    /**
     * Resolved once in onCreate and reused for every row value.
     */
    private int textColor;

    private long cameraId;

    /**
     * Kept so that both dialog actions can dismiss the dialog built by the latest
     * showRestoreDialog.
     */
    private Dialog restoreDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_advanced_video_settings);

        // Here the extra must be present; unlike the other screens, this one does not rely on the
        // -1 default. A present but negative id still passes.
        if (getIntent() == null || !getIntent().hasExtra("CAMERA_ID")) {
            finish();
            return;
        }

        cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        capabilitySource = M2Application.getCameraCapabilitySource();
        connectionService = M2Application.getServices().getCameraService();
        textColor = ColorResolver.getColor(R.color.dark);

        bindClicks();
    }

    @Override
    public void onResume() {
        super.onResume();
        showLoading();
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear, not dispose, keeps the composite usable, so the next onResume or restoreDefaults
        // can add new requests to it.
        disposables.clear();
    }

    private void loadSettings() {
        // Each request turns its own error into an empty object, so the zip below still runs
        // applyCapabilities. That call always ends by showing either the settings or the
        // not-supported message.
        final Single<VideoCapabilities> capabilitiesRequest = capabilitySource
                .getVideoStreamCapabilities(cameraId)
                .onErrorReturnItem(new VideoCapabilities());

        final Single<VideoSettings> settingsRequest = connectionService
                .getVideoSettings(cameraId)
                .onErrorReturnItem(new VideoSettings());

        // The zip function runs on whichever thread delivers the last result, not the main thread,
        // so applyFetchedSettings posts its UI work with runOnUiThread; observeOn only moves
        // onSettingsLoaded to the main thread.
        disposables.add(Single.zip(capabilitiesRequest, settingsRequest, this::applyFetchedSettings)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSettingsLoaded));
    }

    /**
     * The restore listener is bound only after a load finishes. A later load binds the same
     * listener again, replacing the earlier one.
     */
    private void onSettingsLoaded(final Boolean result) {
        bindRestoreClick();
    }

    /**
     * Returns true every time; the value only tells onSettingsLoaded that the zip has completed.
     */
    private Boolean applyFetchedSettings(final VideoCapabilities capabilities, final VideoSettings currentSettings) {
        runOnUiThread(() -> applySettings(capabilities, currentSettings));

        return true;
    }

    private void applySettings(final VideoCapabilities capabilities, final VideoSettings currentSettings) {
        applyCapabilities(capabilities, currentSettings);
    }

    private void applyCapabilities(final VideoCapabilities capabilities, final VideoSettings currentSettings) {
        // When none of the four settings is supported, the init methods are skipped and the
        // settings container stays hidden, as showLoading left it.
        if (capabilities.supportsRotation() || capabilities.supportsExposure()
                || capabilities.supportsBacklight() || capabilities.supportsNightview()) {
            @Nullable String activeRotationOption = null;

            // Rotation is held as an Integer, so it is turned into the same string form the option
            // ids use below; for example, 180 becomes "180".
            if (capabilities.supportsRotation() && currentSettings.getRotation() != null) {
                activeRotationOption = Integer.toString(currentSettings.getRotation());
            }

            initRotationUi(capabilities, activeRotationOption);

            @Nullable String activeExposureOption = null;

            if (capabilities.supportsExposure()) {
                activeExposureOption = currentSettings.getExposure();
            }

            initExposureUi(capabilities, activeExposureOption);

            @Nullable String activeBacklightOption = null;
            if (capabilities.supportsBacklight()) {
                activeBacklightOption = currentSettings.getBacklight();
            }

            initBacklightUi(capabilities, activeBacklightOption);

            @Nullable String activeNightviewOption = null;
            if (capabilities.supportsNightview()) {
                activeNightviewOption = currentSettings.getNightview();
            }

            initNightviewUi(capabilities, activeNightviewOption);

            showSettingsUi();
            return;
        }

        showNotSupported();
    }

    private void initRotationUi(final VideoCapabilities capabilities,
                                @Nullable final String activeOption) {
        if (capabilities.supportsRotation()) {
            // Turns the integer rotations into strings so they can key the title map and be passed
            // on as detail options; for example, [0, 180] becomes ["0", "180"]. blockingGet
            // returns at once because fromIterable over a list emits synchronously.
            final List<String> translatedRotations = Observable
                    .fromIterable(capabilities.getRotations())
                    .map(rotation -> Integer.toString(rotation))
                    .toList()
                    .blockingGet();

            String currentRotation;
            if (activeOption == null) {
                currentRotation = "n/a";
            } else {
                // The 1 is the same setting id that openRotationDetails passes on, so the title
                // lookup and the detail screen refer to the same setting.
                final Map<String, String> idsAndOptions = SettingOptions.getOptionTitles(
                        getApplicationContext(), 1, translatedRotations);

                currentRotation = idsAndOptions.get(activeOption);
            }

            // Also covers an active value that the title map has no entry for; for example, an
            // active "90" with no "90" key is shown as "n/a".
            if (currentRotation == null) {
                currentRotation = "n/a";
            }

            Logger.debug(TAG, "initRotationUi()::"
                    + currentRotation + "::"
                    + Arrays.toString(translatedRotations.toArray()));

            binding.rotationRow.setVisibility(View.VISIBLE);
            binding.rotationRow.setValue(currentRotation, textColor);
            // The row is clickable only when there is a real choice. A single option or an unknown
            // current value leaves it disabled, and no new listener is set.
            if (translatedRotations.size() == 1 || currentRotation.equals("n/a")) {
                binding.rotationRow.setEnabled(false);
            } else {
                binding.rotationRow.setEnabled(true);
                // The listener captures this load's option list and active value; the next reload
                // replaces it.
                binding.rotationRow.setOnClickListener(
                        view -> openRotationDetails(translatedRotations, activeOption, view));
            }

            binding.rotationDivider.setVisibility(View.VISIBLE);
        } else {
            Logger.warn(TAG, "initRotationUi()::Not supported");

            binding.rotationRow.setVisibility(View.GONE);
            binding.rotationDivider.setVisibility(View.GONE);
        }
    }

    private void initExposureUi(final VideoCapabilities capabilities,
                                @Nullable final String activeOption) {
        // Follows the rotation flow, but the option strings come straight from the capabilities,
        // and setting id 2 is used for both the title lookup and openExposureDetails.
        if (capabilities.supportsExposure()) {
            String currentExposure;
            if (activeOption == null) {
                currentExposure = "n/a";
            } else {
                final Map<String, String> idsAndOptions = SettingOptions.getOptionTitles(
                        getApplicationContext(), 2, capabilities.getExposureOptions());

                currentExposure = idsAndOptions.get(activeOption);
            }

            if (currentExposure == null) {
                currentExposure = "n/a";
            }

            Logger.debug(TAG, "initExposureUi()::"
                    + currentExposure + "::"
                    + Arrays.toString(capabilities.getExposureOptions().toArray()));

            binding.exposureRow.setEnabled(true);
            binding.exposureRow.setValue(currentExposure, textColor);
            if (capabilities.getExposureOptions().size() == 1 || currentExposure.equals("n/a")) {
                binding.exposureRow.setEnabled(false);
            } else {
                binding.exposureRow.setEnabled(true);
                binding.exposureRow.setOnClickListener(
                        view -> openExposureDetails(capabilities, activeOption, view));
            }

            binding.exposureDivider.setVisibility(View.VISIBLE);
        } else {
            Logger.warn(TAG, "initExposureUi()::Not supported");

            binding.exposureRow.setVisibility(View.GONE);
            binding.exposureDivider.setVisibility(View.GONE);
        }
    }

    private void initBacklightUi(final VideoCapabilities capabilities,
                                 @Nullable final String activeOption) {
        // Mirrors initExposureUi for the backlight options, with setting id 3 used for both the
        // title lookup and openBacklightDetails.
        if (capabilities.supportsBacklight()) {
            String currentBacklight;
            if (activeOption == null) {
                currentBacklight = "n/a";
            } else {
                final Map<String, String> idsAndOptions = SettingOptions.getOptionTitles(
                        getApplicationContext(), 3, capabilities.getBacklightOptions());

                currentBacklight = idsAndOptions.get(activeOption);
            }

            if (currentBacklight == null) {
                currentBacklight = "n/a";
            }

            Logger.debug(TAG, "initBacklightUi()::"
                    + currentBacklight + "::"
                    + Arrays.toString(capabilities.getBacklightOptions().toArray()));

            binding.backlightRow.setVisibility(View.VISIBLE);
            binding.backlightRow.setValue(currentBacklight, textColor);
            if (capabilities.getBacklightOptions().size() == 1 || currentBacklight.equals("n/a")) {
                binding.backlightRow.setEnabled(false);
            } else {
                binding.backlightRow.setEnabled(true);
                binding.backlightRow.setOnClickListener(
                        view -> openBacklightDetails(capabilities, activeOption, view));
            }

            binding.backlightDivider.setVisibility(View.VISIBLE);
        } else {
            Logger.warn(TAG, "initBacklightUi()::Not supported");
            binding.backlightRow.setVisibility(View.GONE);
            binding.backlightDivider.setVisibility(View.GONE);
        }
    }

    private void initNightviewUi(final VideoCapabilities capabilities,
                                 @Nullable final String activeOption) {
        // Mirrors the backlight flow with setting id 4; this row has no divider to show or hide.
        if (capabilities.supportsNightview()) {
            String currentNightView;
            if (activeOption == null) {
                currentNightView = "n/a";
            } else {
                final Map<String, String> idsAndOptions = SettingOptions.getOptionTitles(
                        getApplicationContext(), 4, capabilities.getNightviewOptions());

                currentNightView = idsAndOptions.get(activeOption);
            }

            if (currentNightView == null) {
                currentNightView = "n/a";
            }

            Logger.debug(TAG, "initNightviewUi()::"
                    + currentNightView + "::"
                    + Arrays.toString(capabilities.getNightviewOptions().toArray()));

            binding.nightviewRow.setVisibility(View.VISIBLE);
            binding.nightviewRow.setValue(currentNightView, textColor);
            if (capabilities.getNightviewOptions().size() == 1 || currentNightView.equals("n/a")) {
                binding.nightviewRow.setEnabled(false);
            } else {
                binding.nightviewRow.setEnabled(true);
                binding.nightviewRow.setOnClickListener(
                        view -> openNightviewDetails(capabilities, activeOption, view));
            }
        } else {
            Logger.warn(TAG, "initNightviewUi()::Not supported");
            binding.nightviewRow.setVisibility(View.GONE);
        }
    }

    private void showSettingsUi() {
        binding.settingsContainer.setVisibility(View.VISIBLE);
        binding.restoreDefaultsButton.setVisibility(View.VISIBLE);
        binding.statusContainer.setVisibility(View.GONE);
    }

    /**
     * Reuses the status container that showLoading made visible, replacing the loading text with
     * the not-supported text and stopping the animation.
     */
    private void showNotSupported() {
        binding.loadingAnimation.setVisibility(View.GONE);
        binding.loadingAnimation.stopAnimating();
        binding.statusText.setText(R.string.AdvancedVideoSettingsNotSupported);
        binding.statusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Also called before a restore, so the settings and the restore button stay hidden until the
     * reload that follows has finished.
     */
    private void showLoading() {
        binding.settingsContainer.setVisibility(View.GONE);
        binding.restoreDefaultsButton.setVisibility(View.GONE);
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        binding.loadingAnimation.startAnimating();
        binding.statusText.setText(R.string.AdvancedVideoSettingsLoading);
        binding.statusContainer.setVisibility(View.VISIBLE);
    }

    private void showRestoreDialog() {
        // A new dialog is built on each tap, replacing the reference held in the field.
        restoreDialog = new AlertDialogBuilder(this)
                .setTitle(getString(R.string.Warning))
                .setMessage(getString(R.string.ConfirmRestoreDefaults))
                .setPositiveButton(getString(R.string.Continue))
                .setPositiveAction(this::confirmRestore)
                .setNegativeButton(getString(R.string.Cancel))
                .setNegativeAction(this::cancelRestore)
                .build();

        restoreDialog.show();
    }

    private void confirmRestore() {
        restoreDialog.dismiss();
        restoreDefaults();
    }

    private void cancelRestore() {
        restoreDialog.dismiss();
    }

    private void restoreDefaults() {
        showLoading();

        // On success the settings are loaded again; on failure onRestoreFailed logs the error and
        // also loads them again, so either outcome ends in a fresh read that replaces the loading
        // state.
        disposables.add(connectionService
                .restoreDefaultVideoSettings(cameraId)
                .subscribe(this::loadSettings, this::onRestoreFailed));
    }

    private void onRestoreFailed(final Throwable error) {
        Logger.error(TAG, "restoreDefaults()::Failed: " + error.getMessage());
        loadSettings();
    }

    private void openSettingDetails(final int settingId,
                                    final List<String> options,
                                    final String currentOption) {
        // The detail screen receives the raw option values and the raw active value, not the
        // translated titles shown in the rows.
        final Intent intent = VideoSettingDetailsActivity
                .createIntent(this, cameraId, settingId, options, currentOption, false);

        startActivity(intent);
        // This right-to-left transition is the reverse of the one that onBackPressed plays when
        // leaving.
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
    }

    private void openRotationDetails(final List<String> options,
                                     final String currentOption,
                                     final View view) {
        openSettingDetails(1, options, currentOption);
    }

    private void openExposureDetails(final VideoCapabilities capabilities,
                                     final String currentOption,
                                     final View view) {
        openSettingDetails(2, capabilities.getExposureOptions(), currentOption);
    }

    private void openBacklightDetails(final VideoCapabilities capabilities,
                                      final String currentOption,
                                      final View view) {
        openSettingDetails(3, capabilities.getBacklightOptions(), currentOption);
    }

    private void openNightviewDetails(final VideoCapabilities capabilities,
                                      final String currentOption,
                                      final View view) {
        openSettingDetails(4, capabilities.getNightviewOptions(), currentOption);
    }

    private void bindClicks() {
        binding.backButton.setOnClickListener(this::onBackClicked);
    }

    private void bindRestoreClick() {
        binding
                .restoreDefaultsButton
                .setOnClickListener(this::onRestoreClicked);
    }


    private void onBackClicked(final View view) {
        onBackPressed();
    }

    private void onRestoreClicked(final View view) {
        showRestoreDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
    }

    /**
     * Pairs with onCreate, which closes the screen when this extra is missing.
     */
    public static Intent createIntent(final Context context, final long cameraId) {
        final Intent intent = new Intent(context, AdvancedVideoSettingsActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        return intent;
    }
}
