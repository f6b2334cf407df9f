/*
 * Helpers for wizard tests that find the current step fragment in the wizard container, wait for
 * it, and find views by their visible text through a depth-first walk of the view tree. The click
 * helper waits until the matching view is shown and enabled, then taps it and idles. The error
 * helper reads the step's error text, or returns an empty string when the error is hidden.
 */
package com.norlenex.nubo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Finds and works the views of the wizards' steps by what they show.
 */
final class Screens {

    /**
     * Not instantiable; every member is static.
     */
    private Screens() {
    }

    static Fragment step(Activity wizard) {
        // Null until a fragment is placed in the container, which is why callers wait rather than
        // read it at once.
        return ((FragmentActivity) wizard).getSupportFragmentManager().findFragmentById(R.id.container_wizard_fragment);
    }

    static void waitForStep(Activity wizard, Class<? extends Fragment> type) {
        // Also requires the fragment's view, since a step that is added but not yet created has no
        // views to search.
        AppRun.waitFor(() -> type.isInstance(step(wizard)) && step(wizard).getView() != null);
    }

    /**
     * Returns the first TextView in depth-first order whose text contains the given text; buttons
     * extend TextView, so their labels match too. Matching is by substring, so "Continue" also
     * matches a longer label.
     */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view that shows the text, once it is shown and enabled, as a user can.
     */
    static void click(Activity activity, String text) {
        // Looks the view up again on every check, because a step change can replace it.
        AppRun.waitFor(() -> withText(activity.getWindow().getDecorView(), text) != null
                && withText(activity.getWindow().getDecorView(), text).isShown()
                && withText(activity.getWindow().getDecorView(), text).isEnabled());
        withText(activity.getWindow().getDecorView(), text).performClick();
        AppRun.idle();
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String error(Activity activity) {
        TextView error = activity.findViewById(R.id.wizard_step_error);
        // Returns an empty string rather than null when the error is hidden, so callers can
        // compare with "".
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }
}
