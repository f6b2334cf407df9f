package app.core.shared.ui.auth;

import core.mobile.app.ui.auth.AuthCallback;

/**
 * The end of an unlock: a passed fingerprint check (or no lock to pass) calls onUnlocked.
 */
public class FingerprintCallback extends AuthCallback {

    @Override
    public void onAuthenticated() {
        onUnlocked();
    }

    public void onUnlocked() {
    }
}
