/*
 * Wraps an AlertDialog.Builder. Title, message, neutral button and cancelable are passed straight
 * through, while the positive, negative, highlight, centring and don't-show-again settings are
 * stored until build applies them. Every setter returns this for chaining, and build must come
 * last because it reads the stored settings.
 */
package shared.mobile.app.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

/**
 * Builds the app's alert dialogs.
 */
public class AlertDialogBuilder {

    private final AlertDialog.Builder builder;
    private String positiveText;
    private Runnable positiveAction;
    private String negativeText;
    private Runnable negativeAction;
    /**
     * Preference key written when the box is ticked; when it is null, no box is added.
     */
    private String dontShowAgainKey;
    private boolean highlightPositive;
    private boolean centered;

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

    /**
     * Only stores the label; the button itself is added in build, together with the
     * don't-show-again handling.
     */
    public AlertDialogBuilder setPositiveButton(String text) {
        positiveText = text;
        return this;
    }

    public AlertDialogBuilder setPositiveAction(Runnable action) {
        positiveAction = action;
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

    /**
     * Shows a Cancel button that just closes the dialog, unless another negative button is set.
     */
    public AlertDialogBuilder showNegativeButton() {
        // After setNegativeButton this changes nothing; before it, a later setNegativeButton
        // overwrites the Cancel label.
        if (negativeText == null) {
            negativeText = builder.getContext().getString(R.string.Cancel);
        }
        return this;
    }

    /**
     * Draws the positive button in the accent colour.
     */
    public AlertDialogBuilder highlightPositiveButton() {
        highlightPositive = true;
        return this;
    }

    /**
     * Centres the message.
     */
    public AlertDialogBuilder alignCenter() {
        centered = true;
        return this;
    }

    public AlertDialogBuilder addNeutralButton(String text, Runnable action) {
        // Unlike the positive and negative buttons, this one is applied to the platform builder at
        // once.
        builder.setNeutralButton(text, (dialog, which) -> action.run());
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    /**
     * Adds a "don't show again" box; closing with the positive button while it is ticked sets the
     * key true in the app's preferences.
     */
    public AlertDialogBuilder setDontShowAgainKey(String key) {
        dontShowAgainKey = key;
        return this;
    }

    public Dialog build() {
        // Final so that the positive-button lambda can read the box's state at click time.
        final CheckBox dontShowAgain;
        if (dontShowAgainKey != null) {
            dontShowAgain = new CheckBox(builder.getContext());
            dontShowAgain.setId(R.id.dont_show_again);
            dontShowAgain.setText(R.string.DontShowAgain);
            builder.setView(dontShowAgain);
        } else {
            dontShowAgain = null;
        }
        // The positive button is added even when setPositiveButton was never called. The
        // preference is written before the action runs, and only on a positive click; a negative
        // click or a cancel leaves it unset.
        builder.setPositiveButton(positiveText, (dialog, which) -> {
            if (dontShowAgain != null && dontShowAgain.isChecked()) {
                // apply writes asynchronously, so the action does not wait for the disk write.
                M2Application.getPreferences().edit().putBoolean(dontShowAgainKey, true).apply();
            }
            if (positiveAction != null) {
                positiveAction.run();
            }
        });
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (negativeAction != null) {
                    negativeAction.run();
                }
            });
        }
        // The button and message views exist only once the dialog is shown, so any styling waits
        // for the show listener.
        final AlertDialog dialog = builder.create();
        // Skipped when neither option is set, so plain dialogs get no show listener.
        if (highlightPositive || centered) {
            dialog.setOnShowListener(shown -> {
                if (highlightPositive) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.accent));
                }
                // findViewById can return null, and in that case centring is skipped.
                final TextView message = dialog.findViewById(android.R.id.message);
                if (centered && message != null) {
                    message.setGravity(Gravity.CENTER);
                }
            });
        }
        return dialog;
    }
}
