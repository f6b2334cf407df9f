/*
 * Asks for a password and removes the camera, first from the server and then locally.
 * submitPassword checks that the field is not empty, shows progress on the submit button and hands
 * the request to CameraRemover, which answers through the Listener callbacks. onError shows the
 * error on the field and onNetworkError resets the form. onSuccess shows a reset dialog after a
 * delay, and its listener calls finishAfterRemove, which removes the camera locally and closes the
 * screen. onCreate closes at once when the camera is not in the repository.
 */
package com.norlenex.nubo.feature.camerasettings.removecamera.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.mobile.core.databinding.ActivityRemoveCameraPasswordBinding;
import app.camera.remove.CameraRemover;
import app.util.ThreadUtils;
import app.camera.dialogs.ResetCameraDialog;
import app.device.KeyboardUtils;

public class RemoveCameraPasswordActivity extends BaseTrackedActivity implements CameraRemover.Listener {
    private static final String EXTRA_CAMERA_ID = "CAMERA_ID";
    /**
     * Wait before the reset dialog appears once removal succeeds.
     */
    private static final long DIALOG_DELAY_MS = 600L;

    /**
     * Created in onCreate only when the camera exists; otherwise the screen finishes with it still
     * null.
     */
    private CameraRemover presenter;

    /**
     * Read in onCreate with -1 as the default, which then fails the repository check.
     */
    private long cameraId;
    private ActivityRemoveCameraPasswordBinding binding;

    private void bindListeners() {
        binding.backButton.setOnClickListener(this::onCancelClicked);
        binding.submitButton.setOnClickListener(this::onSubmitClicked);
    }

    public static Intent createIntent(final Context context, final long cameraId) {
        final Intent intent = new Intent(context, RemoveCameraPasswordActivity.class);
        intent.putExtra(EXTRA_CAMERA_ID, cameraId);
        return intent;
    }

    /**
     * Only the error text goes through runOnMainThread; reset runs on the thread that delivered
     * the error, CameraRemover's main thread.
     */
    private void reportError(final String error) {
        binding.submitButton.reset(true);
        ThreadUtils.runOnMainThread(() -> setErrorText(error));
    }

    private void onCancelClicked(View view) {
        onBackPressed();
    }

    private void onSubmitClicked(View view) {
        submitPassword();
    }

    private void setErrorText(final String error) {
        binding.passwordInputLayout.setError(error);
    }

    private void submitPassword() {
        KeyboardUtils.hideKeyboard(this);

        final String password = binding.passwordInput.getText().toString();
        // An empty password is rejected here without contacting the server.
        if (password.isEmpty()) {
            binding.passwordInputLayout.setError(getString(R.string.InvalidPassword));
        } else {
            // Clears any earlier error before the new attempt.
            binding.passwordInputLayout.setError(null);
            binding.submitButton.showProgress();
            presenter.removeCameraFromServer(cameraId, password, true);
        }
    }

    /**
     * Runs from the reset dialog's listener, after the server removal succeeded, so the local copy
     * goes only when the server copy is gone.
     */
    public void finishAfterRemove() {
        presenter.removeCamera(M2Application.getManagers(), cameraId);
        binding.submitButton.reset(false);
        finish();
    }

    @Override
    public void onError(MobileSdkError error) {
        // Whatever getDescription() returns is shown as the field's error text.
        reportError(error.getDescription());
    }

    @Override
    public void onNetworkError() {
        binding.submitButton.reset(true);
        // Clears the typed password and any error so the user starts again.
        binding.passwordInput.getText().clear();
        binding.passwordInput.clearFocus();
        binding.passwordInputLayout.setError(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_remove_camera_password);
        cameraId = getIntent().getLongExtra(EXTRA_CAMERA_ID, -1);

        // A missing camera ends the screen before any listeners are bound.
        if (M2Application.getCameraRepository().getCamera(cameraId) == null) {
            finish();
        } else {
            presenter = new CameraRemover(this, this);
            bindListeners();
        }
    }

    @Override
    public void onSuccess() {
        final ResetCameraDialog dialog = new ResetCameraDialog(this);
        dialog.setListener(this::finishAfterRemove);

        // The Handler is created on the thread that calls onSuccess and shows the dialog after
        // DIALOG_DELAY_MS.
        new Handler().postDelayed(dialog::show, DIALOG_DELAY_MS);
    }
}
