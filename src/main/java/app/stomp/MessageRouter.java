package app.stomp;

import app.main.core.client.stomp.connection.StompListeners;
import app.main.core.client.stomp.model.StompMessage;
import app.stomp.listener.StompListener;

/**
 * Hands each STOMP message to the listener it is for.
 */
interface MessageRouter {

    void setListeners(StompListeners listeners);

    void addListener(String jobId, StompListener listener);

    void removeListener(String jobId);

    void route(StompMessage message);
}
