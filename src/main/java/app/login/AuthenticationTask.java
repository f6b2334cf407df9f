package app.login;

import app.mobile.core.data.network.api.auth.listener.LoginStatus;

/**
 * A way of logging in whose outcome reaches the listener as a LoginStatus.
 */
public abstract class AuthenticationTask implements Runnable {

    public interface Listener {

        void onLoginResult(LoginStatus status);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected Listener getListener() {
        return listener;
    }

    protected boolean hasListener() {
        return listener != null;
    }

    /**
     * Drops the listener, so a late result of this attempt reaches no one.
     */
    public void finish() {
        listener = null;
    }
}
