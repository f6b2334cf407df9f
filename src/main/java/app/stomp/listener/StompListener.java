/*
 * Parses each message body from JSON into the given class with one shared Gson and passes the
 * result to the consumer. A parse error or an exception from the consumer is logged together with
 * the body and goes no further.
 */
package app.stomp.listener;

import com.google.gson.Gson;

import app.log.Logger;

import io.reactivex.functions.Consumer;

/**
 * Reads a STOMP message body as T and hands it on.
 */
public class StompListener<T> {

    private static final String TAG = "StompListener";
    private static final Gson GSON = new Gson();

    private final Class<T> type;
    private final Consumer<T> consumer;

    public StompListener(Class<T> type, Consumer<T> consumer) {
        this.type = type;
        this.consumer = consumer;
    }

    public void onMessage(String body) {
        try {
            consumer.accept(GSON.fromJson(body, type));
        } catch (Exception e) {
            Logger.exception(TAG, "onMessage()::Failed: " + body, e);
        }
    }
}
