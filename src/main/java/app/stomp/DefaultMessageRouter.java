package app.stomp;

import app.main.core.client.stomp.connection.StompListeners;
import app.main.core.client.stomp.model.StompMessage;
import app.stomp.listener.StompListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A job's updates go to the listener of that job; the account's messages go to the listener of
 * the environment they were subscribed under.
 */
class DefaultMessageRouter implements MessageRouter {

    private final Map<String, StompListener> jobListeners = Collections.synchronizedMap(new HashMap<>());
    private volatile StompListeners listeners;

    @Override
    public void setListeners(StompListeners listeners) {
        this.listeners = listeners;
    }

    @Override
    public void addListener(String jobId, StompListener listener) {
        jobListeners.put(jobId, listener);
    }

    @Override
    public void removeListener(String jobId) {
        jobListeners.remove(jobId);
    }

    @Override
    public void route(StompMessage message) {
        String subscriptionId = message.getSubscriptionId();
        StompListener listener;
        // A job is subscribed under the current environment's id and its own ("job.<jobId>").
        if (subscriptionId != null && subscriptionId.startsWith(StompEnvironment.current().getId() + ".")) {
            String topic = message.getTopic();
            listener = jobListeners.get(topic.substring(topic.lastIndexOf('.') + 1));
        } else {
            StompListeners accountListeners = listeners;
            listener = accountListeners == null ? null : accountListeners.get(subscriptionId);
        }
        if (listener != null) {
            listener.onMessage(message.getBody());
        }
    }
}
