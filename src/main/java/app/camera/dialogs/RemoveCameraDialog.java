/*
 * Shows a dimmed bottom-sheet dialog that confirms removing one camera and chooses how the removal
 * goes on. Confirm calls onRemoveRequested. If the account is passwordless, or security settings
 * are both supported and enabled, it hands off to the ConfirmListener. Otherwise it opens the
 * password screen for this camera's id. Cancel only closes the dialog. A Handler is made on each
 * show() and its queue is cleared on dismiss().
 */
package app.camera.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.camerasettings.removecamera.password.RemoveCameraPasswordActivity;

import app.events.Camera;
import app.mobile.client.data.repository.managers.SecuritySettings;
import app.mobile.client.listeners.ConfirmListener;

public class RemoveCameraDialog extends Dialog {

    /**
     * Only the camera's id is read, and only on the password branch.
     */
    private Camera camera;
    /**
     * Set through setListener and may stay null, in which case the direct branch just closes the
     * dialog.
     */
    private ConfirmListener listener;
    private SecuritySettings securitySettings;

    private Handler handler;

    private Button confirmButton;
    private Button cancelButton;

    public RemoveCameraDialog(Context context, Camera camera) {
        super(context, R.style.BottomScreenDialog);
        setContentView(R.layout.dialog_remove_camera);

        applyDimBackground();

        this.camera = camera;
        this.securitySettings = M2Application.getManagers().getSecuritySettings();

        setCancelable(true);

        cancelButton = findViewById(R.id.cancel_button);
        confirmButton = findViewById(R.id.confirm_button);

        bindClickListeners();
    }

    private void bindClickListeners() {
        confirmButton.setOnClickListener(this::onConfirmClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onConfirmClicked(View v) {
        onRemoveRequested();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onRemoveRequested() {
        // Passwordless always takes the listener branch. Otherwise both checks must hold:
        // supported but disabled, or enabled but unsupported, falls through to the password
        // screen.
        if (M2Application.getAccount().isPasswordless() || (securitySettings.isSupported() && securitySettings.isEnabled())) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else {
            Context context = getContext();
            // The password activity gets only the camera id.
            Intent intent = RemoveCameraPasswordActivity.createIntent(context, camera.getId());

            context.startActivity(intent);
        }

        // Runs on both branches, so the dialog closes whether the listener fired or the password
        // screen was started.
        dismiss();
    }

    private void applyDimBackground() {
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);
            // FLAG_DIM_BEHIND is what makes the 0.5 dimAmount darken the content behind the
            // dialog.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        handler.removeCallbacksAndMessages(true);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // A fresh Handler on every show() is bound to the Looper of the thread that calls show().
        handler = new Handler();
    }
}
