/*
 * Runs one STOMP session over an OkHttp websocket with a blocking connect. connect() opens the
 * socket and waits up to 10 s on a one-shot latch. Three things release that latch: a CONNECTED
 * frame, an ERROR frame before connecting, or a socket failure. The socket listener sends CONNECT
 * with the auth headers once the socket opens, and onFrame parses every text frame and hands
 * MESSAGE frames to the subscription registered under their id. The StateListener sees CONNECTING,
 * then CONNECTED or DISCONNECTED, then ERROR on a later drop or DISCONNECTED from disconnect().
 * The latch is never reset, so a handler serves a single connect.
 */
package app.stomp;

import com.norlenex.nubo.data.stomp.socket.WebSocketException;

import app.log.Logger;
import app.main.core.client.stomp.connection.StompConnection;
import app.main.core.client.stomp.model.StompSubscription;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One STOMP 1.2 session over an OkHttp websocket. CONNECT carries the auth headers; MESSAGE frames
 * go to the subscription they name. Once connected, a dropped socket reports ERROR.
 */
class StompHandler implements StompConnection {

    /**
     * Called from connect() and disconnect() on the caller's thread, and from OkHttp's websocket
     * threads for CONNECTED and drops.
     */
    interface StateListener {

        void onStateChanged(ConnectionState state);
    }

    private static final String TAG = "StompHandler";
    private static final long CONNECT_TIMEOUT_MS = 10_000;
    /**
     * One OkHttpClient shared by every handler, so all of them share its connection pool and
     * threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final Callable<Map<String, String>> authHeaders;
    private final StateListener stateListener;
    /**
     * A concurrent map, because callers subscribe and unsubscribe on their own threads while
     * MESSAGE frames are looked up on OkHttp's reader thread.
     */
    private final Map<String, StompSubscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Count of one: it opens on the first answer to the connect attempt and stays open.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    private volatile WebSocket webSocket;
    /**
     * Set by whichever path fails the connect attempt; connect() throws it once the latch opens or
     * the wait times out.
     */
    private volatile WebSocketException failure;
    /**
     * Set on CONNECTED and never cleared. It decides whether a later ERROR frame or socket failure
     * counts as a drop or as a failed connect.
     */
    private volatile boolean connected;
    /**
     * Set by disconnect(), by a failed connect and by the first drop, so ERROR is reported at most
     * once and not after a deliberate close.
     */
    private volatile boolean closing;

    StompHandler(String url, Callable<Map<String, String>> authHeaders, StateListener stateListener) {
        this.url = url;
        this.authHeaders = authHeaders;
        this.stateListener = stateListener;
    }

    @Override
    public void connect() throws WebSocketException {
        stateListener.onStateChanged(ConnectionState.CONNECTING);
        webSocket = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new Listener());
        try {
            // Blocks the calling thread for up to 10 000 ms. On a timeout nothing has answered, so
            // the failure is made here.
            if (!answered.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                failure = new WebSocketException(WebSocketException.ErrorType.CONNECTION_FAILED, "No answer from " + url);
            }
        } catch (InterruptedException e) {
            failure = new WebSocketException(WebSocketException.ErrorType.CONNECTION_FAILED, "Interrupted");
        }
        // closing is set and the socket cancelled before DISCONNECTED is reported and the failure
        // is thrown to the caller.
        if (failure != null) {
            closing = true;
            webSocket.cancel();
            stateListener.onStateChanged(ConnectionState.DISCONNECTED);
            throw failure;
        }
    }

    @Override
    public void subscribe(StompSubscription subscription) {
        // The subscription is registered before SUBSCRIBE goes out, so a MESSAGE that arrives
        // right after already finds it.
        subscriptions.put(subscription.getId(), subscription);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("id", subscription.getId());
        headers.put("destination", subscription.getDestination());
        send("SUBSCRIBE", headers);
    }

    @Override
    public void unsubscribe(String subscriptionId) {
        // Removed before UNSUBSCRIBE is sent, so a MESSAGE still in flight for this id is ignored.
        subscriptions.remove(subscriptionId);
        send("UNSUBSCRIBE", Collections.singletonMap("id", subscriptionId));
    }

    @Override
    public void disconnect() {
        // closing is set first so the close that follows, which reaches onClosing and onFailure,
        // is not reported as ERROR.
        closing = true;
        if (webSocket != null) {
            send("DISCONNECT", Collections.emptyMap());
            // 1000 is the websocket code for a normal closure.
            webSocket.close(1000, null);
        }
        stateListener.onStateChanged(ConnectionState.DISCONNECTED);
    }

    private void send(String command, Map<String, String> headers) {
        // A frame is the command line, one "key:value" line per header, a blank line, then NUL.
        // For example, UNSUBSCRIBE with id s1 becomes "UNSUBSCRIBE\nid:s1\n\n\0". Frames sent from
        // here carry no body.
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        frame.append('\n').append('\0');
        // A frame sent before the socket exists, or refused by it, is only logged and is not
        // queued or retried.
        if (webSocket == null || !webSocket.send(frame.toString())) {
            Logger.warn(TAG, "send()::Not sent: " + command);
        }
    }

    private void onFrame(String text) {
        // The first blank line ends the headers. A frame without one is treated as all headers
        // with an empty body.
        int headerEnd = text.indexOf("\n\n");
        String[] lines = text.substring(0, headerEnd < 0 ? text.length() : headerEnd).split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Only the first value of a repeated header is kept. Lines with no colon, or a colon
            // at index 0, are skipped.
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        // The body is everything after the blank line up to the first NUL. For example,
        // "MESSAGE\nsubscription:7\n\n{}\0" gives subscription=7 and body {}.
        String body = headerEnd < 0 ? "" : text.substring(headerEnd + 2);
        int end = body.indexOf('\0');
        body = end < 0 ? body : body.substring(0, end);

        // Trimmed so that whitespace or a carriage return around the command still matches.
        switch (lines[0].trim()) {
            case "CONNECTED":
                // connected is set before the latch opens, so connect() returns with later
                // failures already counting as drops.
                connected = true;
                stateListener.onStateChanged(ConnectionState.CONNECTED);
                answered.countDown();
                break;
            case "MESSAGE":
                // String.valueOf turns a missing subscription header into "null", which finds
                // nothing unless a subscription was registered under that text.
                StompSubscription subscription = subscriptions.get(String.valueOf(headers.get("subscription")));
                if (subscription != null) {
                    subscription.onMessage(headers, body);
                }
                break;
            case "ERROR":
                Logger.error(TAG, "onFrame()::ERROR " + headers.get("message"));
                // After CONNECTED, an ERROR frame counts as a drop. Before it, the frame fails the
                // pending connect, with UNAUTHORIZED only when the message header is exactly
                // "unauthorized".
                if (connected) {
                    onDropped();
                } else {
                    failure = new WebSocketException("unauthorized".equals(headers.get("message"))
                            ? WebSocketException.ErrorType.UNAUTHORIZED
                            : WebSocketException.ErrorType.CONNECTION_FAILED, headers.get("message"));
                    answered.countDown();
                }
                break;
            default:
                break;
        }
    }

    private void onDropped() {
        // Reports ERROR only for the first drop, and not at all once disconnect() or a failed
        // connect has set closing.
        if (!closing) {
            closing = true;
            stateListener.onStateChanged(ConnectionState.ERROR);
        }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            Map<String, String> headers = new LinkedHashMap<>();
            // Asks for STOMP 1.2 with heart-beats off in both directions. The host is taken from
            // the websocket request's URL.
            headers.put("accept-version", "1.2");
            headers.put("host", response.request().url().host());
            headers.put("heart-beat", "0,0");
            try {
                // Auth headers are read again on each open. If reading them throws, CONNECT still
                // goes out without them and the server's answer decides the outcome.
                headers.putAll(authHeaders.call());
            } catch (Exception e) {
                Logger.exception(TAG, "onOpen()::No credentials", e);
            }
            send("CONNECT", headers);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            onFrame(text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close and then handles it as a socket failure. While connected
            // this reports ERROR; during a connect it fails the attempt.
            socket.close(1000, null);
            onFailure(socket, new IllegalStateException("Closed: " + code), null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (connected) {
                onDropped();
            } else if (failure == null) {
                // An HTTP 401 on the upgrade maps to UNAUTHORIZED and anything else to
                // CONNECTION_FAILED. Only the first failure before connecting is kept, and it
                // releases the latch.
                failure = new WebSocketException(response != null && response.code() == 401
                        ? WebSocketException.ErrorType.UNAUTHORIZED
                        : WebSocketException.ErrorType.CONNECTION_FAILED, t.getMessage());
                answered.countDown();
            }
        }
    }
}
