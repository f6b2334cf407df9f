/*
 * Lets the user switch a camera's microphone on or off with a single switch, showing a consent
 * dialog before enabling it. The AtomicBoolean holds the last confirmed state. Each programmatic
 * setChecked call sets it first, so onCheckedChanged can tell user toggles from its own updates
 * and ignore the latter. A user toggle goes through onToggleRequested to either the dialog or
 * updateMicrophone. That method sends the request and, on the main thread, either stores the new
 * state in the camera store or reverts the switch. The presenter is attached in onResume and
 * detached in onPause, where the dialog and the pending request are also dropped.
 */
package com.norlenex.nubo.feature.microphone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import app.events.Camera;
import app.log.Logger;
import shared.mobile.app.databinding.MicrophoneActivityBinding;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import shared.mobile.app.ui.microphone.presenter.MicrophonePresenter;
import shared.mobile.app.ui.microphone.view.MicrophoneView;
import app.util.ThreadUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class MicrophoneActivity extends BaseTrackedActionBarActivity implements MicrophoneView {

    private static final String TAG = "MicrophoneActivity";

    public static final String EXTRA_MICROPHONE_ACTIVATED = "microphoneActivated";

    /**
     * Last state known to be in effect; compared against the switch value in onCheckedChanged.
     */
    private AtomicBoolean microphoneEnabled = new AtomicBoolean();
    /**
     * The pending enable or disable request, disposed before a new one starts and on pause.
     */
    private Disposable subscription;
    private Dialog dialog;
    private MicrophoneActivityBinding binding;
    private MicrophonePresenter presenter;
    private long cameraId;

    private void onConsentCancelled() {
        // Setting the flag to false before unchecking makes the resulting onCheckedChanged value
        // match the flag, so it is ignored.
        microphoneEnabled.set(false);
        binding.microphoneSwitch.setChecked(false);
        dialog.dismiss();
    }

    private void applyMicrophoneState(final boolean microphoneEnabled) {
        this.microphoneEnabled.set(microphoneEnabled);

        binding.microphoneSwitch.setChecked(microphoneEnabled);
    }

    private void onToggleSucceeded(final boolean enabled) throws Exception {
        Logger.debug(TAG, "setMicrophoneEnabled()::Success");
        microphoneEnabled.set(enabled);
        // On success, the cached camera is updated and resubmitted through submitCameraAdd.
        Camera camera = M2Application.getCameraStore().getCamera(cameraId);
        camera.setMicrophoneEnabled(enabled);
        M2Application.getCameraStore().submitCameraAdd(camera);
    }

    private void onToggleFailed(final boolean enabled, Throwable e) throws Exception {
        Logger.error(TAG, "setMicrophoneEnabled()::Failed: " + e.getMessage());
        // Reverts to the opposite of the requested value. The flag is set first, so
        // onCheckedChanged ignores the switch change.
        microphoneEnabled.set(!enabled);
        binding.microphoneSwitch.setChecked(!enabled);
    }

    private void showConsentDialog() {
        dialog = new AlertDialogBuilder(this)
                .setTitle(getString(R.string.LegalNoticeRecordingSound))
                .setMessage(getString(R.string.ByTurningMicrophoneOff))
                .setPositiveButton(getString(R.string.Continue))
                .setPositiveAction(this::onConsentAccepted)
                .setNegativeButton(getString(R.string.Cancel))
                .setNegativeAction(this::onConsentCancelled)
                .build();
        dialog.show();
    }

    private void onToggleRequested(boolean isMicrophoneEnabled) {
        // Enabling the microphone first shows the legal notice about sound recording
        if (isMicrophoneEnabled) {
            showConsentDialog();
        } else {
            updateMicrophone(false);
        }
    }

    private void updateMicrophone(boolean isMicrophoneEnabled) {
        // Only the newest request's callbacks run; an earlier unfinished request is disposed.
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = M2Application.getApiClient()
                .getCameraService()
                .setMicrophoneEnabled(cameraId, isMicrophoneEnabled)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        () -> onToggleSucceeded(isMicrophoneEnabled),
                        e -> onToggleFailed(isMicrophoneEnabled, e)
                );
    }

    public static Intent createIntent(Context context, long cameraId, Boolean microphoneActivated) {
        Intent intent = new Intent(context, MicrophoneActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        intent.putExtra(MicrophoneActivity.EXTRA_MICROPHONE_ACTIVATED, microphoneActivated);
        // NO_HISTORY keeps this screen out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Equal values mean the change came from code that had already set the flag.
        if (isChecked == microphoneEnabled.get()) {
            Logger.debug(TAG, "onCheckedChanged()::Changed implicitly; Ignoring...");
        } else {
            onToggleRequested(isChecked);
        }
    }

    private void onBackButtonClicked(View view) {
        onBackPressed();
    }

    private void onConsentAccepted() {
        updateMicrophone(true);
    }

    @Override
    public void onMicrophoneStateChanged(boolean microphoneEnabled) {
        // The switch update is posted to the main thread through ThreadUtils.
        ThreadUtils.runOnMainThread(() -> applyMicrophoneState(microphoneEnabled));
    }

    @Override
    public void enableToggle() {
        binding.microphoneSwitch.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Animation is called after super.onBackPressed()
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The initial state comes from the intent, false if the extra is absent. The switch is
        // checked before its listener is attached, so this first setChecked triggers nothing.
        microphoneEnabled.set(
                getIntent().getBooleanExtra(EXTRA_MICROPHONE_ACTIVATED, false)
        );

        binding = DataBindingUtil.setContentView(this, R.layout.activity_microphone);
        binding.microphoneSwitch.setChecked(microphoneEnabled.get());
        binding.microphoneSwitch.setOnCheckedChangeListener(this::onCheckedChanged);
        binding.backButton.setOnClickListener(this::onBackButtonClicked);

        // Defaults to -1 when no camera id extra is given; the presenter receives the value as is.
        cameraId = getIntent().getLongExtra("CAMERA_ID", -1L);
        presenter = new MicrophonePresenter(cameraId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed and the request disposed here, so neither outlives the visible
        // screen.
        presenter.detachView();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (subscription != null) {
            subscription.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The switch is enabled only when settings report microphone support; enableToggle can
        // enable it later.
        binding.microphoneSwitch.setEnabled(M2Application.getComponent().getSettings().isMicrophoneSupported());
        presenter.attachView(this);
    }

    @Override
    public void showError() {
        // Replaces the dialog field, so onPause also dismisses this error dialog.
        dialog = new AlertDialogBuilder(this)
                .setTitle(getString(R.string.Ooops))
                .setMessage(getString(R.string.AnErrorOccuredPleaseTryAgain))
                .setPositiveButton(getString(R.string.GotIt))
                .build();
        dialog.show();
    }
}
