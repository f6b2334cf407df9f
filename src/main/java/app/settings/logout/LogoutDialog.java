package app.settings.logout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.welcome.WelcomeActivity;

import shared.mobile.app.ui.widget.button.ButtonView;

/**
 * Settings dialog which shows user an option to logout.
 * <p>
 * <p>Displays in center</p>
 */

public class LogoutDialog extends Dialog {
    private ButtonView logoutButton;

    private Context context;

    /**
     * Root layout
     */
    private View mainLayout;

    /**
     * Set to true once we received logout call. We show the loading state on the button
     * and will not perform another logout.
     */
    private volatile boolean loggingOut;

    public LogoutDialog(Context context) {
        super(context, R.style.CenterScreenDialog);

        this.context = context;

        setContentView(R.layout.dialog_settings_logout);

        // We can only click outside of the box, which we will
        // use to close the dialog.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initViews();
    }

    /**
     * Initialises views
     */
    private void initViews() {
        mainLayout = findViewById(R.id.settings_logout_dialog_main_layout);

        ViewGroup buttonContainer = findViewById(R.id.layout_purple_button_container);
        logoutButton = new ButtonView(buttonContainer);
        logoutButton.setLabel(context.getString(R.string.LogOut));
        logoutButton.setOnClickListener((view) -> onLogoutClick(view));

    }

    /**
     * When logout is clicked, we perform a logout through {@link M2Application}
     * and then proceed to {@link WelcomeActivity}, clearing the back stack.
     */
    private void onLogoutClick(View view) {
        logout();
    }

    /**
     * Perform a logout
     */
    private void logout() {
        // Cancellation is switched off before the logout request starts, so the dialog cannot be
        // dismissed while it is in flight.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        loggingOut = true;

        logoutButton.showProgress();

        // onLoggedOut runs from the auth manager's completion callback.
        M2Application.getAuthManager().logout(() -> onLoggedOut());
    }

    /**
     * When logged out, we proceed to welcome and destroy back stack with this activity call.
     */
    private void onLoggedOut() {
        super.dismiss();

        Intent intent = new Intent(context, WelcomeActivity.class);
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back cannot return to the
        // logged-in screens. NEW_TASK is also required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        System.gc();
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {

        // We cannot cancel while we are logging out
        if (loggingOut) {
            // Consuming every touch blocks the logout button and outside taps until logout
            // finishes.
            return true;
        }

        // We close the dialog when we click outside(above) of it.
        if (ev.getY() < mainLayout.getY()) {
            dismiss();
        }
        // The event is still dispatched after dismiss().
        return super.dispatchTouchEvent(ev);
    }
}
