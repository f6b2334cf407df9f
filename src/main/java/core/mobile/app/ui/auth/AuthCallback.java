package core.mobile.app.ui.auth;

/**
 * The end of a fingerprint check; callers override the outcomes they act on.
 */
public class AuthCallback {

    public void onAuthenticated() {
    }

    public void onAuthenticationFailed() {
    }
}
