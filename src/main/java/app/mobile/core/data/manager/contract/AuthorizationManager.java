/*
 * The account's sign-in contract. Login, logout and login checks report through listeners, tokens
 * are read synchronously, and auth changes arrive as a Flowable of AuthEvent.
 */
package app.mobile.core.data.manager.contract;

import app.events.OAuthToken;
import app.mobile.core.data.event.AuthEvent;
import app.mobile.core.data.network.api.auth.listener.AuthListener;
import app.mobile.core.data.network.api.auth.listener.LogoutListener;

import io.reactivex.Flowable;

public interface AuthorizationManager {

    void refresh();

    void reset();

    void destroy();

    String getAccessToken();

    String getTemporaryAccessToken();

    boolean isTemporaryLogin();

    void setTemporaryToken(OAuthToken token);

    Flowable<AuthEvent> getAuthEvents();

    /**
     * The result arrives later as a LoginStatus on the listener, not as a return value.
     */
    void login(String email, String password, AuthListener listener);

    void logout(LogoutListener listener);

    boolean isLoggedIn();

    void checkLoginStatus(AuthListener listener);

    void requestTemporaryToken(AuthListener listener);
}
