package shared.mobile.app.session.authentication;

import com.norlenex.nubo.application.M2Application;

import app.login.AuthenticationTask;

/**
 * Resumes a saved session by refreshing its token; without one it fails and the app shows the
 * welcome screen.
 */
public class GuestAuthenticationTask extends AuthenticationTask {

    @Override
    public void run() {
        M2Application.getLoginManager().checkLoginStatus(status -> {
            if (hasListener()) {
                getListener().onLoginResult(status);
            }
        });
    }
}
