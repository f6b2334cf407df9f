/*
 * Logs in through the login manager with either the built-in demo credentials or ones passed in,
 * and forwards the login result to the listener when one is set. Before logging in, it stores in
 * preferences whether the credentials match the built-in demo pair.
 */
package app.login;

import androidx.annotation.NonNull;

import com.norlenex.nubo.application.M2Application;

import app.mobile.core.data.network.api.auth.listener.LoginStatus;

public class DemoLoginTask extends AuthenticationTask {

    private final String email;
    private final String password;

    public DemoLoginTask() {
        this.email = "demo.user@accounts.example";
        this.password = "DEMO_PASSWORD";
    }

    private boolean isDemoAccount() {
        // True only when both fields equal the built-in pair, so custom credentials store false.
        return this.email.equals("demo.user@accounts.example") && this.password.equals("DEMO_PASSWORD");
    }
    
    private void onLoginStatus(LoginStatus loginStatus) {
        // Without a listener, the result is dropped.
        if (hasListener()) {
            getListener().onLoginResult(loginStatus);
        }
    }
    
    @Override
    public void run() {
        // The flag is written before the login starts, whatever its outcome.
        M2Application.getPreferences().edit().putBoolean("LOGGED_IN_WITH_DEMO_ACCOUNT", isDemoAccount()).apply();
        M2Application.getLoginManager().login(this.email, this.password,
                this::onLoginStatus);
    }

    public DemoLoginTask(@NonNull String email, @NonNull String password) {
        this.email = email;
        this.password = password;
    }

}
