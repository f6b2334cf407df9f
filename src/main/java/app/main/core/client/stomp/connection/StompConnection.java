package app.main.core.client.stomp.connection;

import com.norlenex.nubo.data.stomp.socket.WebSocketException;

import app.main.core.client.stomp.model.StompSubscription;

/**
 * A STOMP session with the cloud: connect, subscribe to destinations by id, disconnect.
 */
public interface StompConnection {

    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    /**
     * Returns once the cloud has answered CONNECTED.
     */
    void connect() throws WebSocketException;

    void subscribe(StompSubscription subscription);

    void unsubscribe(String subscriptionId);

    void disconnect();
}
