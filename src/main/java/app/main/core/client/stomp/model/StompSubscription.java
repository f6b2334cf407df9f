/*
 * Holds a fixed id, destination and callback. Whoever receives a frame calls onMessage, which
 * passes the headers and body unchanged to the callback on the caller's own thread.
 */
package app.main.core.client.stomp.model;

import java.util.Map;

/**
 * A destination subscribed under an id; its MESSAGE frames go to the callback.
 */
public class StompSubscription {

    public interface Callback {

        void onMessage(Map<String, String> headers, String body);
    }

    private final String id;
    private final String destination;
    private final Callback callback;

    /**
     * The callback must not be null, since onMessage calls it without a check.
     */
    public StompSubscription(String id, String destination, Callback callback) {
        this.id = id;
        this.destination = destination;
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public String getDestination() {
        return destination;
    }

    public void onMessage(Map<String, String> headers, String body) {
        callback.onMessage(headers, body);
    }
}
