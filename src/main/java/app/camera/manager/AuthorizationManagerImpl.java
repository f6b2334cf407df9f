/*
 * Manages the OAuth session: password login, temporary tokens, token refresh and logout, and it
 * publishes auth events to subscribers. checkLoginStatus queues a listener and starts a refresh
 * only when none is running. The refresh outcome is mapped to a LoginStatus and posted to every
 * queued listener on the main thread. A fatal status while a valid token is held forces a logout,
 * which first unregisters the device and unsubscribes notifications, then clears user data and the
 * token and emits Logout. currentToken is the shared state: getAccessToken and isLoggedIn read it,
 * and login, refresh and setTemporaryToken replace it.
 */
package app.camera.manager;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.network.error.auth.AuthorizationError;

import app.mobile.core.data.manager.contract.AuthorizationManager;
import app.events.OAuthToken;
import app.mobile.core.data.network.api.auth.listener.AuthListener;
import app.mobile.core.data.network.api.auth.listener.LoginStatus;
import app.mobile.core.data.network.api.auth.listener.LogoutListener;
import app.mobile.core.data.network.api.auth.session.AuthProvider;
import app.api.oauth.OAuth2Service;
import app.mobile.core.data.storage.token.TokenRepository;
import app.mobile.core.data.event.AuthEvent;
import app.log.Logger;
import app.mobile.core.common.prefs.Preferences;
import app.util.ThreadUtils;
import shared.mobile.app.navigation.Navigator;
import sdk.util.ErrorHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthorizationManagerImpl implements AuthorizationManager {

    private static final String LOG_TAG = "AuthorizationManagerImp";

    /**
     * True from the moment beginLogin claims a refresh until finishLogin or reset clears it; while
     * it is set, later checkLoginStatus calls only enqueue their listener.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();

    /**
     * Listeners waiting on the running refresh, drained in FIFO order by notifyListeners.
     */
    private final Queue<AuthListener> pendingListeners = new LinkedBlockingQueue<>();

    /**
     * Subscribers get only events emitted after they subscribe; destroy completes it.
     */
    private final Subject<AuthEvent> authEvents = PublishSubject.create();

    private final TokenRepository tokenRepository;

    /**
     * Serializes beginLogin's enqueue-and-claim step with notifyListeners' drain of the queue.
     */
    private final Object lock = new Object();

    private final OAuth2Service oAuth2Service;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set only by requestTemporaryToken; it is kept apart from currentToken and read only by
     * getTemporaryAccessToken.
     */
    private OAuthToken pendingToken;

    /**
     * Loaded from the repository at construction; null after clearToken or a failed login.
     */
    private OAuthToken currentToken;

    /**
     * Set only by setTemporaryToken; login and logout clear it.
     */
    private boolean temporaryLogin;

    public AuthorizationManagerImpl(OAuth2Service oAuth2Service, TokenRepository tokenRepository) {
        this.oAuth2Service = oAuth2Service;
        this.tokenRepository = tokenRepository;
        // Reads the persisted token so isLoggedIn and getAccessToken can answer before any network
        // call.
        loadStoredToken();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void reset() {
        // Waiting listeners are dropped without being called, and in-flight requests are
        // cancelled; a cancelled refresh no longer counts as running.
        pendingListeners.clear();
        disposables.clear();
        refreshing.set(false);
    }

    @Override
    public void destroy() {
        pendingListeners.clear();
        // Completing the subject ends every getAuthEvents stream; onNext calls after this deliver
        // nothing.
        authEvents.onComplete();
        // Unlike clear in reset, dispose makes the composite dispose anything added later, so
        // requests made after destroy are cancelled at once.
        disposables.dispose();
    }

    @Override
    public String getAccessToken() {
        return currentToken == null ? null : currentToken.getAccessToken();
    }

    @Override
    public String getTemporaryAccessToken() {
        return pendingToken == null ? null : pendingToken.getAccessToken();
    }

    @Override
    public boolean isTemporaryLogin() {
        return temporaryLogin;
    }

    @Override
    public void setTemporaryToken(OAuthToken token) {
        // This token becomes currentToken and the shared access token, but unlike a password login
        // it is not saved to the repository.
        temporaryLogin = true;
        Logger.debug(LOG_TAG, "setTemporaryUserAccessToken()::token set");
        currentToken = token;
        AuthProvider.setAccessToken(token.getAccessToken());
        authEvents.onNext(AuthEvent.FreshLogin);
    }

    @Override
    public Flowable<AuthEvent> getAuthEvents() {
        // LATEST keeps only the newest undelivered event when a subscriber lags.
        return authEvents.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public void login(final String email, final String password, final AuthListener listener) {
        temporaryLogin = false;
        // No schedulers are set here, so callbacks run wherever the service's Single signals; this
        // listener is answered directly and never goes through the queue.
        disposables.add(oAuth2Service.login(email, password)
                .subscribe(token -> onLoginSucceeded(listener, token),
                        t -> onLoginFailed(listener, t)));
    }

    @Override
    public void logout(LogoutListener listener) {
        temporaryLogin = false;
        // With a valid token the device is unregistered on the server first; otherwise local data
        // is cleared right away.
        if (hasValidToken()) {
            unregisterAndLogout(listener);
        } else {
            runLogout(listener);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return currentToken != null && currentToken.isValid();
    }

    @Override
    public void checkLoginStatus(@androidx.annotation.NonNull final AuthListener listener) {
        // Runs on a background thread because beginLogin may block on lock.
        ThreadUtils.runInBackground(() -> beginLogin(listener));
    }

    private void loadStoredToken() {
        currentToken = tokenRepository.getToken();
    }

    private boolean isFatalAuthError(Throwable t) {
        // Fatal when the error is an authorization error, or when the app's user email differs
        // from the last-login email in preferences.
        return ErrorHelper.isAuthorizationError(t) || !matchesStoredUser();
    }

    private boolean matchesStoredUser() {
        return M2Application.getUserEmail().equals(Preferences.INSTANCE.getLastLogin().getEmail());
    }

    private void notifyListeners(final LoginStatus loginStatus) {
        synchronized (lock) {
            // Each waiting listener is removed once and posted to the main thread with the same
            // status; listeners queued after the drain wait for the next refresh.
            while (pendingListeners.peek() != null) {
                final AuthListener listener = pendingListeners.poll();
                if (listener != null) {
                    ThreadUtils.runOnMainThread(() -> listener.onResult(loginStatus));
                }
            }
        }
    }

    private LoginStatus toLoginStatus(AuthorizationError error) {
        if (error == null) {
            Logger.debug(LOG_TAG, "processLoginError()::error:null");
            return LoginStatus.FatalError;
        } else {
            // Example: code 1 gives UserPassMatchError. Code 5 falls to default, where the wrapped
            // cause decides between FatalError and NonFatalError.
            switch (error.getErrorCode()) {
                case 0:
                    return LoginStatus.UserNotFound;

                case 1:
                    return LoginStatus.UserPassMatchError;

                case 2:
                    return LoginStatus.AccountBlocked;

                default:
                    return isFatalAuthError(error.getCause()) ? LoginStatus.FatalError : LoginStatus.NonFatalError;
            }
        }
    }

    private void finishLogin(final LoginStatus status) {
        // Cleared first, so a checkLoginStatus arriving from here on starts a new refresh instead
        // of waiting on the finished one.
        refreshing.set(false);
        ThreadUtils.runInBackground(() -> notifyListeners(status));
        // A fatal result while a still-valid token is held forces a full logout, whose listener
        // hands control to the navigator.
        if (status == LoginStatus.FatalError && isLoggedIn()) {
            logout(() -> Navigator.INSTANCE.startScreen(3));
        }
    }

    private boolean hasValidToken() {
        return currentToken != null && currentToken.isValid();
    }

    private void clearToken() {
        M2Application.clearAuthData();
        currentToken = null;
    }

    private void saveToken() {
        tokenRepository.saveToken(currentToken);
    }

    private void refreshToken() {
        // The request runs on the io scheduler and results arrive on the main thread. currentToken
        // must be non-null, which beginLogin checks.
        disposables.add(oAuth2Service.refreshToken(currentToken.getRefreshToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onRefreshTokenResponse, this::onRefreshTokenError));
    }

    private void runLogout(final LogoutListener listener) {
        ThreadUtils.runInBackground(() -> performLogout(listener));
    }

    private void unregisterAndLogout(final LogoutListener listener) {
        // onErrorComplete swallows errors from both the unregister and the notification
        // unsubscribe, so logout goes ahead even when either server call fails.
        disposables.add(
                M2Application.getServices()
                        .getDeviceService()
                        .unregisterDevice()
                        .onErrorComplete()
                        .andThen(M2Application.getManagers().getNotificationManager().unsubscribe())
                        .onErrorComplete()
                        .subscribe(() -> logoutAfterUnregister(listener)));
    }

    private void performLogout(final LogoutListener listener) {
        // Background work is cancelled before user data is wiped.
        ThreadUtils.cancelAll();
        M2Application.clearUserData();
        M2Application.getManagers().getCacheManager().clear();
        // From here isLoggedIn is false and getAccessToken returns null.
        clearToken();
        if (listener != null) {
            listener.onLogout();
        }
        // Logout is emitted after the listener runs, on the background thread.
        authEvents.onNext(AuthEvent.Logout);
    }

    private void beginLogin(AuthListener listener) {
        synchronized (lock) {
            pendingListeners.add(listener);
            // The first caller claims the refresh. Later callers leave their listener queued, and
            // it is answered when the running refresh finishes.
            if (refreshing.getAndSet(true)) {
                return;
            }
            if ((currentToken != null) && (currentToken.getRefreshToken() != null)) {
                refreshToken();
            } else {
                // With no refresh token the call fails fast with FatalError, which answers every
                // queued listener.
                finishLogin(LoginStatus.FatalError);
            }
        }
    }

    private void logoutAfterUnregister(final LogoutListener listener) throws Exception {
        runLogout(listener);
    }

    private void onRefreshTokenError(Throwable throwable) {
        Logger.error(LOG_TAG, "onRefreshTokenError()::Failed: " + throwable.getMessage());
        // Network errors are checked first, so an offline failure reports NoInternet before the
        // fatal check is consulted.
        if (ErrorHelper.isNetworkError(throwable)) {
            finishLogin(LoginStatus.NoInternet);
        } else if (isFatalAuthError(throwable)) {
            finishLogin(LoginStatus.FatalError);
        } else {
            finishLogin(LoginStatus.NonFatalError);
        }
    }

    private void onRefreshTokenResponse(OAuthToken token) {
        Logger.debug(LOG_TAG, "onRefreshTokenResponse()::token refreshed");
        // The new token is stored, saved and installed before finishLogin, so queued listeners run
        // after it is in place.
        currentToken = token;
        saveToken();
        AuthProvider.setAccessToken(token.getAccessToken());
        finishLogin(LoginStatus.LoginSuccess);
        authEvents.onNext(AuthEvent.Login);
    }

    private void storeFreshToken(OAuthToken token) {
        currentToken = token;
        AuthProvider.setAccessToken(token.getAccessToken());
        saveToken();
        // Password login emits FreshLogin, while a refresh emits Login.
        authEvents.onNext(AuthEvent.FreshLogin);
    }

    private void onLoginSucceeded(AuthListener listener, OAuthToken token) throws Exception {
        Logger.debug(LOG_TAG, "loginUser()::New token received");
        storeFreshToken(token);
        listener.onResult(LoginStatus.LoginSuccess);
    }

    private void onLoginFailed(AuthListener listener, Throwable throwable) throws Exception {
        Logger.error(LOG_TAG, "loginUser()::Failed: " + throwable.getMessage());
        // Only the in-memory token is dropped; the repository is not touched here.
        currentToken = null;
        // The throwable is wrapped so toLoginStatus can map the server's error code.
        listener.onResult(toLoginStatus(new AuthorizationError(throwable)));
    }

    @Override
    public void requestTemporaryToken(AuthListener listener) {
        disposables.add(oAuth2Service.requestTemporaryToken()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(token -> onTemporaryTokenReceived(listener, token),
                        t -> onTemporaryTokenFailed(listener, t)));
    }

    private void onTemporaryTokenReceived(AuthListener listener, OAuthToken token) throws Exception {
        pendingToken = token;
        // AuthProvider is switched to the temporary token while currentToken stays unchanged.
        AuthProvider.useTemporaryToken();
        listener.onResult(LoginStatus.LoginSuccess);
    }

    private void onTemporaryTokenFailed(AuthListener listener, Throwable t) throws Exception {
        listener.onResult(toLoginStatus(new AuthorizationError(t)));
    }
}
