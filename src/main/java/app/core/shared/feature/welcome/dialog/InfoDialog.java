/*
 * Builds a plain alert dialog with the demo info message and a single positive button.
 */
package app.core.shared.feature.welcome.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.norlenex.nubo.R;

/**
 * Tells what the demo account is.
 */
public class InfoDialog extends AlertDialog {

    public InfoDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.DemoInfo));
        // The button only closes the dialog and takes no other action.
        setButton(BUTTON_POSITIVE, context.getString(R.string.GotIt), (dialog, which) -> dismiss());
    }
}
