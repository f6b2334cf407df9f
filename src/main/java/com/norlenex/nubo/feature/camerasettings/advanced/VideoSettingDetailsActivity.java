/*
 * Shows one camera video setting either as a list of selectable rows or as a slider over its
 * options, and writes the user's choice to the camera. onCreate reads the extras that createIntent
 * packs, then builds the header and one of the two views. A choice calls
 * SettingOptions.updateVideoSetting: success rebuilds the same view with the chosen option active,
 * and failure shows an error dialog. Before each update a delayed loading indicator is posted on
 * the handler, and hideLoading cancels it on every rebuild or failure. onDestroy disposes pending
 * updates and drops any pending indicator.
 */
package com.norlenex.nubo.feature.camerasettings.advanced;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

import app.api.camera.CameraService;
import app.mobile.core.databinding.ActivityVideoSettingDetailsBinding;
import app.log.Logger;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.mobile.core.ui.settings.video.SettingOptions;
import app.device.ColorResolver;
import sdk.util.ErrorHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoSettingDetailsActivity extends BaseTrackedActivity {
    private static final String TAG = "VideoSettingDetailsActi";

    /**
     * Extra keys are written by createIntent and read back in onCreate, so both sides must use
     * these same constants.
     */
    private static final String EXTRA_CAMERA_ID = "CAMERA_ID";
    private static final String EXTRA_VIDEO_SETTING = "VIDEO_SETTING";
    private static final String EXTRA_AVAILABLE_OPTIONS = "AVAILABLE_OPTIONS";
    private static final String EXTRA_ACTIVE_OPTION = "ACTIVE_OPTION";
    private static final String EXTRA_USE_SLIDER = "USE_SLIDER";

    private ActivityVideoSettingDetailsBinding binding;
    private CameraService cameraService;

    /**
     * Collects every update subscription so that onDestroy can dispose the ones still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Read from the intent in onCreate, or -1 when the extra is absent, and passed to every update
     * call.
     */
    private long cameraId;
    /**
     * Created in onCreate on the main thread; it carries the delayed showLoading posted by
     * scheduleLoading.
     */
    private Handler handler;

    /**
     * availableOptions is copied into an ArrayList because putStringArrayListExtra needs one; a
     * null list throws here. useSlider chooses between slider mode and list mode in onCreate.
     */
    public static Intent createIntent(Context context, long cameraId, int videoSetting, List<String> availableOptions,
                                      String activeOption, boolean useSlider) {
        final Intent intent = new Intent(context, VideoSettingDetailsActivity.class);
        intent.putExtra(EXTRA_CAMERA_ID, cameraId);
        intent.putExtra(EXTRA_VIDEO_SETTING, videoSetting);
        intent.putStringArrayListExtra(EXTRA_AVAILABLE_OPTIONS, new ArrayList<>(availableOptions));
        intent.putExtra(EXTRA_ACTIVE_OPTION, activeOption);
        intent.putExtra(EXTRA_USE_SLIDER, useSlider);
        return intent;
    }

    private void hideLoading() {
        // Dropping the pending showLoading means an update that finishes within the delay never
        // flashes the indicator; the views are still hidden in case it already appeared.
        handler.removeCallbacksAndMessages(null);
        binding.loadingOverlay.setVisibility(View.GONE);
        binding.loadingAnimation.stopAnimating();
        binding.loadingAnimation.setVisibility(View.GONE);
    }

    private void bindHeader(final int videoSetting) {
        binding.backButton.setOnClickListener(this::onBackClicked);
        binding.titleText.setText(SettingOptions.getTitle(getApplicationContext(), videoSetting));
    }

    private void populateOptions(final int videoSetting, final List<String> availableOptions,
                                 final String activeOption) {
        // Clearing first lets the list be rebuilt after a successful update without duplicating
        // rows.
        binding.optionsContainer.removeAllViews();

        final int darkColor = ColorResolver.getColor(R.color.dark);
        final int lightColor = ColorResolver.getColor(R.color.light);
        final Map<String, String> displayedTitles = SettingOptions.getOptionTitles(getApplicationContext(), videoSetting,
                availableOptions);

        for (final String option : availableOptions) {
            final String optionName = displayedTitles.get(option);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            final SettingsButton settingsButton = new SettingsButton(this);
            // The match ignores case, so "HIGH" and "high" both mark the row active; activeOption
            // must not be null.
            if (option.toLowerCase().equals(activeOption.toLowerCase())) {
                settingsButton.setTitle(optionName, lightColor);
                settingsButton.setValueWithIcon("", lightColor, R.drawable.ic_check_light);
                // The active row gets no listener, so tapping the current value sends no update.
                settingsButton.setOnClickListener(null);
            } else {
                settingsButton.setTitle(optionName, darkColor);
                settingsButton.setValue("", darkColor);
                settingsButton.setOnClickListener(view -> onOptionClicked(videoSetting, option, availableOptions, view));
            }

            // Each option adds a button and then a divider, so three options give six children.
            binding.optionsContainer.addView(settingsButton, layoutParams);

            final LinearLayout.LayoutParams dividerLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.standard_1dp));
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.standard_16dp),
                    0, getResources().getDimensionPixelSize(R.dimen.standard_16dp), 0);

            final View dividerView = new View(this);
            dividerView.setBackgroundColor(ColorResolver.getColor(R.color.light_gray));
            binding.optionsContainer.addView(dividerView, dividerLayoutParams);
        }

        binding.descriptionText.setText(SettingOptions.getDescription(getApplicationContext(), videoSetting));
        // After a rebuild this ends the loading scheduled by onOptionClicked; on the first build
        // nothing is pending.
        hideLoading();
    }

    private void setupSlider(final int videoSetting, final List<String> availableOptions,
                             final String activeOption) {
        final int darkColor = ColorResolver.getColor(R.color.dark);
        final Map<String, String> displayedTitles = SettingOptions.getOptionTitles(getApplicationContext(), videoSetting,
                availableOptions);

        binding.sliderContainer.setVisibility(View.VISIBLE);

        binding.sliderValueButton.setTitle(SettingOptions.getTitle(getApplicationContext(), videoSetting), darkColor);
        binding.sliderValueButton.setValue(displayedTitles.get(activeOption), darkColor);
        binding.sliderValueButton.setVisibility(View.VISIBLE);

        binding.slider.setEnabled(true);
        // The maximum is size minus one, so progress maps directly to an index: three options give
        // progress 0 to 2.
        binding.slider.setMax(availableOptions.size() - 1);
        // indexOf needs an exact, case-sensitive match, unlike the row comparison in
        // populateOptions.
        binding.slider.setProgress(availableOptions.indexOf(activeOption));
        binding.slider.setVisibility(View.VISIBLE);
        binding.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change starts an update, including ones
                // set from code.
                scheduleLoading();

                // Progress is used directly as an index, which the maximum set above keeps within
                // the list.
                final String option = availableOptions.get(progress);
                disposables.add(SettingOptions.updateVideoSetting(cameraService, cameraId, videoSetting, option)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> applySelection(videoSetting, availableOptions, option, displayedTitles, darkColor),
                                throwable -> {
                                    // Re-enables the slider that was disabled below, since no
                                    // rebuild follows a failure.
                                    binding.slider.setEnabled(true);
                                    onUpdateFailed(throwable);
                                }));

                // Disabled until the slider is rebuilt for the applied option, or the update fails
                binding.slider.setEnabled(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        binding.descriptionText.setText(SettingOptions.getDescription(getApplicationContext(), videoSetting));

        // Also clears the loading scheduled by the last slider move once applySelection rebuilds
        // the slider.
        hideLoading();
    }

    /**
     * Declared to throw Exception so it fits the RxJava Action passed to subscribe. setupSlider
     * re-enables the slider, shows the applied option and hides loading.
     */
    private void applySelection(final int videoSetting, final List<String> availableOptions,
                                final String option, final Map<String, String> displayedTitles, final int darkColor) throws Exception {

        setupSlider(videoSetting, availableOptions, option);
        binding.sliderValueButton.setValue(displayedTitles.get(option), darkColor);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Rows stay clickable while an update is in flight; on success applyOption rebuilds the list
     * with the chosen option active.
     */
    private void onOptionClicked(final int videoSetting, final String option, final List<String> availableOptions,
                                 View view) {
        scheduleLoading();

        disposables.add(SettingOptions.updateVideoSetting(cameraService, cameraId, videoSetting, option)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> applyOption(videoSetting, availableOptions, option),
                        throwable -> onUpdateFailed(throwable)));
    }

    /**
     * Throws Exception only to match the subscribe Action signature.
     */
    private void applyOption(final int videoSetting, final List<String> availableOptions,
                             final String option) throws Exception {

        populateOptions(videoSetting, availableOptions, option);
    }

    /**
     * Shared failure path for list and slider updates; hiding loading first keeps the overlay from
     * covering the dialog.
     */
    private void onUpdateFailed(Throwable throwable) throws Exception {
        Logger.error(TAG, "updateVideoSettings()::Failed: " + throwable);

        hideLoading();
        showErrorDialog(throwable);
    }

    /**
     * Runs only through scheduleLoading's delayed post.
     */
    private void showLoading() {
        binding.loadingOverlay.setVisibility(View.VISIBLE);
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        binding.loadingAnimation.startAnimating();
    }

    private void showErrorDialog(Throwable throwable) {
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.SomethingWentWrong))
                .setMessage(ErrorHelper.toMobileSdkError(throwable).getDescription())
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Continue))
                .build()
                .show();
    }

    // The loading indicator only appears if the update takes longer than the delay
    private void scheduleLoading() {
        // Example: an update finishing in 300 ms is cancelled by hideLoading before showLoading
        // runs; one taking 800 ms shows the indicator at 500 ms and hides it at 800 ms.
        handler.postDelayed(this::showLoading, 500);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the exit slides out to the right.
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
    }

    /**
     * Updates still in flight and a pending showLoading end with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        // handler is null when onCreate finished early because the intent was missing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_video_setting_details);
        if (getIntent() != null) {
            // -1 stands for no camera id; it is not checked before updates are sent.
            cameraId = getIntent().getLongExtra(EXTRA_CAMERA_ID, -1);
            final int videoSetting = getIntent().getIntExtra(EXTRA_VIDEO_SETTING, 0);
            final ArrayList<String> availableOptions = getIntent().getStringArrayListExtra(EXTRA_AVAILABLE_OPTIONS);
            final String activeOption = getIntent().getStringExtra(EXTRA_ACTIVE_OPTION);
            final boolean useSlider = getIntent().getBooleanExtra(EXTRA_USE_SLIDER, false);

            cameraService = M2Application.getApiClient().getCameraService();
            // Created here, on the main thread, so the delayed showLoading runs where views can be
            // touched.
            handler = new Handler();

            bindHeader(videoSetting);
            // useSlider picks the single view that this screen builds and later rebuilds.
            if (useSlider) {
                setupSlider(videoSetting, availableOptions, activeOption);
            } else {
                populateOptions(videoSetting, availableOptions, activeOption);
            }
        } else {
            finish();
        }
    }
}
