/*
 * Builds a progress dialog around the dialog_loading layout, which is inflated once in the
 * constructor and set as the dialog's view. The setters change that view or the platform builder
 * directly, so they can be called in any order before build.
 */
package shared.mobile.app.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norlenex.nubo.R;

/**
 * Builds the app's progress dialogs: a message, with a spinner when asked.
 */
public class LoadingDialogBuilder {

    private final AlertDialog.Builder builder;
    private final View view;

    public LoadingDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        builder.setView(view);
    }

    public LoadingDialogBuilder showSpinner() {
        // This is the only place the spinner is made visible; otherwise it keeps the visibility
        // set in its layout.
        view.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
        return this;
    }

    public LoadingDialogBuilder setNonCancelable() {
        builder.setCancelable(false);
        return this;
    }

    public LoadingDialogBuilder setMessage(String message) {
        ((TextView) view.findViewById(R.id.loading_message)).setText(message);
        return this;
    }

    public Dialog build() {
        return builder.create();
    }
}
