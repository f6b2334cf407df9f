package shared.mobile.app.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's alert dialogs.
 */
public class AlertDialogBuilder {

    private final AlertDialog.Builder builder;
    private String positiveText;
    private Runnable positiveAction;
    private String negativeText;
    private Runnable negativeAction;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text) {
        positiveText = text;
        return this;
    }

    public AlertDialogBuilder setPositiveAction(Runnable action) {
        positiveAction = action;
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text) {
        negativeText = text;
        return this;
    }

    public AlertDialogBuilder setNegativeAction(Runnable action) {
        negativeAction = action;
        return this;
    }

    public Dialog build() {
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (negativeAction != null) {
                    negativeAction.run();
                }
            });
        }
        builder.setPositiveButton(positiveText, (dialog, which) -> {
            if (positiveAction != null) {
                positiveAction.run();
            }
        });
        return builder.create();
    }
}
