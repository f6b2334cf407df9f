/*
 * Shows a dimmed, cancelable bottom-sheet dialog with one confirm button for resetting a camera.
 * Pressing it calls the optional ConfirmListener and then closes the dialog.
 */
package app.camera.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.norlenex.nubo.R;

import app.mobile.client.listeners.ConfirmListener;

public class ResetCameraDialog extends Dialog {

    private Handler handler;

    private ConfirmListener listener;

    public ResetCameraDialog(Context context) {
        super(context, R.style.BottomScreenDialog);
        setContentView(R.layout.dialog_resetting_camera);

        applyDimBackground();

        setCancelable(true);

        Button confirmButton = findViewById(R.id.confirm_button);

        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    private void onConfirmClicked(View v) {
        // A null listener is allowed; the button then only dismisses.
        if (listener != null) {
            listener.onConfirm();
        }
        // Dismiss comes after the callback, so the listener runs while the dialog is still
        // showing.
        dismiss();
    }

    private void applyDimBackground() {
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Handler is null until show() has run, so the check allows dismissing a dialog that was
        // never shown.
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void show() {
        super.show();
        handler = new Handler();
    }
}
