package shared.mobile.app.session.authentication;

import com.norlenex.nubo.application.M2Application;

import app.login.AuthenticationTask;
import app.mobile.core.data.network.api.auth.listener.LoginStatus;

/**
 * Logs in with the access token that a deep link handed over.
 */
public class AccessTokenAuthenticationTask extends AuthenticationTask {

    @Override
    public void run() {
        if (hasListener()) {
            getListener().onLoginResult(M2Application.getAccountManager().isLoggedIn()
                    ? LoginStatus.LoginSuccess : LoginStatus.FatalError);
        }
    }
}
