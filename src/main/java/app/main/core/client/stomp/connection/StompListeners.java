package app.main.core.client.stomp.connection;

import app.stomp.StompEnvironment;
import app.stomp.listener.StompListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's listeners for the account's messages, one for each base environment.
 */
public class StompListeners {

    private final Map<String, StompListener<?>> listeners = new HashMap<>();

    public StompListeners put(StompEnvironment environment, StompListener<?> listener) {
        listeners.put(environment.getId(), listener);
        return this;
    }

    public StompListener<?> get(String subscriptionId) {
        return listeners.get(subscriptionId);
    }
}
