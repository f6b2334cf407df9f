/*
 * Keeps a single process-wide STOMP websocket connection for the signed-in account. connect()
 * stores the listeners and, once per connect/disconnect cycle, loads the account id. It then
 * builds a StompHandler on an io thread for the ws or wss URL, connects it and subscribes the base
 * environment subscriptions plus any job subscriptions added through subscribe(). Messages from
 * every subscription go to the MessageRouter. A failed connect sleeps one second and retries,
 * refreshing login first on UNAUTHORIZED, until the retry counter runs out and reset() runs. An
 * ERROR state from the handler also schedules a reconnect unless disconnect() has set _stopCalled.
 */
package app.stomp;

import androidx.annotation.NonNull;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.stomp.socket.WebSocketException;

import app.mobile.core.data.network.api.auth.listener.LoginStatus;
import app.mobile.core.data.network.api.auth.session.AuthProvider;
import app.api.http.auth.AuthType;
import app.main.core.client.stomp.connection.StompConnection;
import app.stomp.listener.StompListener;
import app.main.core.client.stomp.connection.StompListeners;
import app.main.core.client.stomp.model.StompMessage;
import app.main.core.client.stomp.model.StompSubscription;
import app.util.ThreadUtils;
import app.log.Logger;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public enum StompClientImpl implements StompClient {
    INSTANCE;

    private static final int MAX_NUMBER_OF_RETRIES = 5;
    /**
     * Used both before retrying a failed connect and before reconnecting after an ERROR state.
     */
    private static final int RETRY_DELAY_SHORT_MS = 1000;

    /**
     * Sentinel meaning the id has not been loaded; fetchUserId() replaces it and
     * disconnect()/reset() restore it.
     */
    private static final int UNKNOWN_ACCOUNT_ID = -1;

    private static final String TAG = "StompClientImpl";
    private static final String URL_TEMPLATE = "ws://%s:%s/stomp/v2.0";
    /**
     * Chosen over URL_TEMPLATE when M2Application.isSecure() is true, giving the wss scheme.
     */
    private static final String SECURE_URL_TEMPLATE = "wss://%s:%s/stomp/v2.0";

    /**
     * Filled with the primary and secondary environments in the constructor; their ids double as
     * the ids of the base subscriptions.
     */
    private final List<StompEnvironment> _baseEnvironments = new ArrayList<>();
    /**
     * Kept across reconnects so performConnectionToStompSocket() can subscribe job subscriptions
     * again on a new handler.
     */
    private final Map<String, StompSubscription> _customSubscriptions = new HashMap<>();

    private volatile StompHandler _stompHandler;

    /**
     * Set by connect() and cleared by disconnect()/reset(); while set, further connect() calls
     * only swap listeners.
     */
    private volatile boolean _connectCalled;
    /**
     * Set by disconnect(); checked before each reconnect and login refresh so that pending retries
     * stop.
     */
    private volatile boolean _stopCalled;

    /**
     * Written from the handler's state callback and read by getState().
     */
    private StompConnection.ConnectionState _stompState = StompConnection.ConnectionState.DISCONNECTED;

    private final AtomicInteger _numberOfRetriesLeft = new AtomicInteger(MAX_NUMBER_OF_RETRIES);
    /**
     * Serialises building and subscribing a new handler against disconnect teardown, so neither
     * runs in the middle of the other.
     */
    private final Object _lock = new Object();

    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

    private int _accountId = UNKNOWN_ACCOUNT_ID;

    private volatile MessageRouter _messageHandler;

    StompClientImpl() {
        // base environments
        _baseEnvironments.add(StompEnvironment.primary());
        _baseEnvironments.add(StompEnvironment.secondary());

        _messageHandler = new DefaultMessageRouter();
    }

    @Override
    public synchronized void connect(StompListeners listenersHolder) {
        // Listeners are replaced even when a connection is already in progress, without
        // reconnecting.
        _messageHandler.setListeners(listenersHolder);

        if (_connectCalled) {
            return;
        }

        resetConnectionFlags();

        // performConnectionToStompSocket() calls fetchUserId() again, but by then the id is
        // cached, so that second call completes at once.
        _compositeDisposable.add(fetchUserId()
                .observeOn(Schedulers.io())
                .subscribe(this::performConnectionToStompSocket,
                           throwable -> Logger.exception(TAG, "fetchUserId()::Failed", throwable)));
    }

    @Override
    public void disconnect() {
        // The flags change before the background teardown so any retry or ERROR reconnect already
        // queued returns early.
        _stopCalled = true;
        _connectCalled = false;
        _accountId = UNKNOWN_ACCOUNT_ID;

        // disconnect in the background
        if (_stompHandler != null) {
            ThreadUtils.runInBackground(this::disconnectStompHandler);
        }
    }

    @Override
    public StompConnection.ConnectionState getState() {
        return _stompState;
    }

    @Override
    public void reset() {
        // Drops all listeners by replacing the router, restores the retry counter and clears both
        // flags. clear() disposes pending work but leaves the composite usable. The current
        // handler and the job subscriptions are left untouched.
        _accountId = UNKNOWN_ACCOUNT_ID;
        _messageHandler = new DefaultMessageRouter();
        _numberOfRetriesLeft.set(MAX_NUMBER_OF_RETRIES);
        _stompState = StompConnection.ConnectionState.DISCONNECTED;
        _stopCalled = false;
        _connectCalled = false;

        _compositeDisposable.clear();
    }

    @Override
    public String subscribe(StompListener listener, StompEnvironment stompEnvironment, String jobId) {
        // Before any connection attempt there is no handler, so null is returned and nothing is
        // stored for later re-subscription.
        if (_stompHandler != null) {
            // The id is the environment id, a dot and the job id; environment A with job 17 gives
            // "A.17".
            StompSubscription subscription = getSubscription(stompEnvironment, jobId);
            // Keyed by the job's own subscription id, so jobs neither replace one another nor the
            // environment's base subscription.
            _customSubscriptions.put(subscription.getId(), subscription);
            // The listener is registered under the job id, while the subscription is stored under
            // its combined id.
            _messageHandler.addListener(jobId, listener);

            _stompHandler.subscribe(subscription);

            return subscription.getId();
        }

        return null;
    }

    @Override
    public void unsubscribe(String jobId, String subscriptionId) {
        if (_stompHandler != null) {
            // The caller must pass the same job id given to subscribe() and the id subscribe()
            // returned.
            _customSubscriptions.remove(subscriptionId);
            _messageHandler.removeListener(jobId);

            _stompHandler.unsubscribe(subscriptionId);
        }
    }

    private void disconnectStompHandler() {
        // Base subscriptions are removed by environment id, which matches the ids built in
        // getBaseSubscriptions(). Job subscriptions stay in the map for a later reconnect.
        synchronized (_lock) {
            if (_stompHandler != null) {
                for (StompEnvironment environment : _baseEnvironments) {
                    _stompHandler.unsubscribe(environment.getId());
                }

                for (String customSubscription : _customSubscriptions.keySet()) {
                    _stompHandler.unsubscribe(customSubscription);
                }

                _stompHandler.disconnect();
            }
        }
    }

    /**
     * Every base and job subscription shares this callback; the router receives the message with a
     * fixed destination prefix.
     */
    private void onStompMessageReceived(final Map<String, String> headers, final String body) {
        // hand the message to the message handler
        _messageHandler.route(new StompMessage(headers, body, "/exchange/cameramanager/"));
    }

    private Completable fetchUserId() {
        if (_accountId != UNKNOWN_ACCOUNT_ID) {
            return Completable.complete();
        }

        // The id is stored as a side effect of map(); fromSingle() then discards the value and
        // only signals completion or error.
        return Completable.fromSingle(M2Application.getSessionManager().getUser().map(userInfo -> _accountId = userInfo.getId()));
    }

    private void performConnectionToStompSocket() {
        // connection is canceled
        if (_stopCalled) {
            return;
        }

        if (_stompHandler != null) {
            // Closes the previous socket before a new handler replaces it, so a reconnect does not
            // leave two connections open.
            _stompHandler.disconnect();
        }

        _compositeDisposable.add(fetchUserId()
                .subscribe(() -> {
                    String urlForStomp = getUrlForStomp();
                    Logger.info(TAG, "performConnectionToStompSocket()::URL = " + urlForStomp);
                    try {
                        synchronized (_lock) {
                            _stompHandler = getStompProtocolHandler(urlForStomp);
                            // A failed connect or subscribe throws WebSocketException, which is
                            // caught below after the lock is released.
                            _stompHandler.connect();

                            // subscribe for notifications of interest
                            for (StompSubscription subscription : getBaseSubscriptions()) {
                                _stompHandler.subscribe(subscription);
                            }

                            for (StompSubscription underlyingSubscription : _customSubscriptions.values()) {
                                _stompHandler.subscribe(underlyingSubscription);
                            }
                        }

                        // The retry budget is restored only after connecting and every
                        // subscription have succeeded.
                        _numberOfRetriesLeft.set(MAX_NUMBER_OF_RETRIES);
                    } catch (WebSocketException exception) {
                        Logger.error(TAG, "performConnectionToStompSocket()::Failed: " + exception.getMessage());
                        // Runs on this same thread, including its one-second sleep and any
                        // immediate reconnect.
                        handleWebSocketException(exception);
                    }
                }, throwable -> Logger.exception(TAG, "performConnectionToStompSocket()::Failed", throwable)));
    }

    @NonNull
    private StompHandler getStompProtocolHandler(final String url) {
        // An ERROR state reconnects through performConnectionToStompSocket() directly, so this
        // path does not consume the retry counter.
        return new StompHandler(url,
                                AuthProvider.forType(AuthType.User),
                                state -> {
                                    _stompState = state;
                                    if (state == StompConnection.ConnectionState.ERROR && !_stopCalled) {
                                        // reconnect after a short delay
                                        ThreadUtils.runInBackground(() -> {
                                            ThreadUtils.sleep(RETRY_DELAY_SHORT_MS);
                                            performConnectionToStompSocket();
                                        });
                                    }
                                });
    }

    @NonNull
    @f.a.a_2
    private String getUrlForStomp() {
        return String.format(M2Application.isSecure() ? SECURE_URL_TEMPLATE : URL_TEMPLATE,
                             M2Application.getHost(),
                             M2Application.getPort());
    }

    @NonNull
    private List<StompSubscription> getBaseSubscriptions() {
        List<StompSubscription> baseSubscriptions = new ArrayList<>(_baseEnvironments.size());

        for (StompEnvironment environment : _baseEnvironments) {
            // Reads _accountId, which is already loaded here because this runs only after
            // fetchUserId() completes.
            baseSubscriptions.add(new StompSubscription(environment.getId(),
                                                        environment.getAccountDestination(_accountId),
                                                        this::onStompMessageReceived));
        }

        return baseSubscriptions;
    }

    @NonNull
    private StompSubscription getSubscription(StompEnvironment stompEnvironment, String jobId) {
        // The destination is built from the current _accountId at the time subscribe() is called.
        return new StompSubscription(stompEnvironment.getId() + "." + jobId,
                                     stompEnvironment.getJobDestination(_accountId, jobId),
                                     this::onStompMessageReceived);
    }

    private void handleWebSocketException(final WebSocketException exception) {
        // Retrying continues while the value read before decrementing is zero or more; a
        // successful connect resets it to the maximum.
        if (_numberOfRetriesLeft.getAndDecrement() < 0) {
            // stop retrying
            Logger.warn(TAG, "handleWebSocketException()::Retried " + MAX_NUMBER_OF_RETRIES + " times, no luck");
            // Gives up by clearing state and flags; a new connect() call is needed to start again.
            reset();
            return;
        }

        // wait before reconnecting
        ThreadUtils.sleep(RETRY_DELAY_SHORT_MS);

        // An UNAUTHORIZED failure first checks the login and reconnects only on success; other
        // errors reconnect directly.
        if (exception.getErrorType() == WebSocketException.ErrorType.UNAUTHORIZED) {
            refreshAccessToken();
        } else {
            performConnectionToStompSocket();
        }
    }

    private void refreshAccessToken() {
        // connection is canceled
        if (_stopCalled) {
            return;
        }

        M2Application.getLoginManager().checkLoginStatus(loginStatus -> {
            // Any status other than LoginSuccess is only logged, which ends the retry chain.
            if (loginStatus == LoginStatus.LoginSuccess) {
                ThreadUtils.runInBackground(this::performConnectionToStompSocket);
            } else {
                Logger.error(TAG, "onException: " + loginStatus);
            }
        });
    }

    /**
     * Called only from connect(); marks a connection as requested and cancels an earlier stop.
     */
    private void resetConnectionFlags() {
        _connectCalled = true;
        _stopCalled = false;
    }
}
