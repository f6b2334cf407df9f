/*
 * Runs the demo login through the app's authentication and turns its integer result into exactly
 * one call on the attached view. The view is attached and detached around its lifetime, and a
 * result that arrives while no view is attached is dropped. Each result code maps to one outcome,
 * and result codes 1 and 7 share the no-camera screen.
 */
package app.core.shared.feature.welcome.presenter;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.login.DemoLoginTask;
import app.shake.view.CameraSetupView;

/**
 * Logs in to the demo account: an account with zones goes on to the dashboard (showDashboard),
 * one without to the no-camera screen (showNoCameraLinked); a failure shows its message.
 */
public class CameraSetupPresenter {

    /**
     * Null before attach and after detach; onResult checks it before every use.
     */
    private CameraSetupView view;

    public void attach(CameraSetupView view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }

    public void proceedAfterLogin() {
        M2Application.getAuthentication().authenticate(new DemoLoginTask(), this::onResult);
    }

    private void onResult(int result) {
        // Reading the field once keeps the null check and the call on the same view, even if
        // detach runs in between.
        CameraSetupView current = view;
        if (current == null) {
            return;
        }
        switch (result) {
            case 0:
                current.showDashboard();
                break;
            case 1:
            case 7:
                current.showNoCameraLinked();
                break;
            case 4:
                current.showErrorMessage(R.string.NoInternetConnection);
                break;
            case 5:
                current.showErrorMessage(R.string.UserCouldNotBeFound);
                break;
            case 6:
                current.showErrorMessage(R.string.PasswordDoesntMatch);
                break;
            case 8:
                current.showErrorMessage(R.string.BlockedUserError);
                break;
            // Any code not listed, such as 2 or 3, gets the generic try-again message.
            default:
                current.showErrorMessage(R.string.AnErrorOccuredPleaseTryAgain);
        }
    }
}
