/*
 * Tracks whether the app can reach its server and publishes each result two ways: a
 * ConnectionState event on the EventBus and an integer code in a static BehaviorSubject. That
 * subject is shared by every instance and caller, and it replays the last code to new observers.
 * checkConnection reports offline when the device has no network; otherwise a retried ping decides
 * between online and server down. Each broadcast goes to an injected listener or, without one,
 * runs checkConnection directly.
 */
package com.norlenex.nubo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenex.nubo.application.M2Application;

import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import modules.app.core.events.connection.ConnectionState;
import app.events.model.bus.EventBus;
import modules.app.core.listeners.ConnectionListener;
import app.device.NetworkUtils;
import sdk.util.ErrorHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Receives changes in network state and
 * calls an appropriate listener
 * <p/>
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkChangeReceiver";

    // 1 - online, 2 - offline, 3 - server down
    private static Subject<Integer> connectionStates = BehaviorSubject.create();

    private ConnectionListener listener;

    public NetworkChangeReceiver(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once. The ping result arrives asynchronously, and its subscription is not kept.
     */
    public static void checkConnection() {
        if (NetworkUtils.isOffline(M2Application.getContext())) {
            EventBus.BUS.post(ConnectionState.Offline);
            connectionStates.onNext(2);
        } else {
            // The ping gets RetryPolicy(5, 1000) before its failure is classified.
            M2Application.getInstance().getApi().getPingService()
                    .ping()
                    .retry(new RetryPolicy(5, 1000))
                            .subscribe(string -> {
                                EventBus.BUS.post(ConnectionState.Online);
                                connectionStates.onNext(1);
                            }, throwable -> {
                                // Network errors count as offline; any other failure counts as
                                // server down.
                                if (ErrorHelper.isNetworkError(throwable)) {
                                    EventBus.BUS.post(ConnectionState.Offline);
                                    connectionStates.onNext(2);
                                } else {
                                    EventBus.BUS.post(ConnectionState.ServerDown);
                                    connectionStates.onNext(3);
                                }
                            });
        }
    }

    /**
     * The state the last check found, 0 before the first.
     */
    public static int getConnectionState() {
        // The cast holds because the field is only ever assigned a BehaviorSubject. getValue is
        // null before the first emission.
        Integer state = ((BehaviorSubject<Integer>) connectionStates).getValue();
        return state != null ? state : 0;
    }

    public static Flowable<Integer> observeConnection() {
        // LATEST keeps only the newest code for subscribers that fall behind.
        return connectionStates.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With a listener, the listener decides what happens; without one, a connection check
        // runs.
        if (listener != null) {
            listener.onNetworkChanged();
        } else {
            checkConnection();
        }
    }

    /**
     * Leaves listener null, so onReceive always runs checkConnection.
     */
    public NetworkChangeReceiver() {}
}
