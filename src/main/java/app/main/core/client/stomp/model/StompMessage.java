package app.main.core.client.stomp.model;

import java.util.Map;

/**
 * A MESSAGE frame: its headers, its body, and its destination without the exchange prefix.
 */
public class StompMessage {

    private final Map<String, String> headers;
    private final String body;
    private final String prefix;

    public StompMessage(Map<String, String> headers, String body, String prefix) {
        this.headers = headers;
        this.body = body;
        this.prefix = prefix;
    }

    public String getSubscriptionId() {
        return headers.get("subscription");
    }

    /**
     * The destination after the prefix, e.g. "accounts.100.jobs.job-1".
     */
    public String getTopic() {
        String destination = headers.get("destination");
        return destination != null && destination.startsWith(prefix) ? destination.substring(prefix.length()) : destination;
    }

    public String getBody() {
        return body;
    }
}
