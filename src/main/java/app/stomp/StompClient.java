package app.stomp;

import app.main.core.client.stomp.connection.StompConnection;
import app.main.core.client.stomp.connection.StompListeners;
import app.stomp.listener.StompListener;

/**
 * The app's live connection to the cloud: the account's messages, and the jobs it follows.
 */
public interface StompClient {

    void connect(StompListeners listenersHolder);

    void disconnect();

    StompConnection.ConnectionState getState();

    void reset();

    /**
     * Returns the subscription's id, or null while there is no connection.
     */
    String subscribe(StompListener listener, StompEnvironment stompEnvironment, String jobId);

    void unsubscribe(String jobId, String subscriptionId);
}
