/*
 * Logs each Throwable it receives at error level under the ErrorSink tag, so it can serve as
 * RxJava's global error handler.
 */
package app.ui.notice;

import app.log.Logger;

import io.reactivex.functions.Consumer;

/**
 * Logs errors that reached no one.
 */
public class ErrorSink implements Consumer<Throwable> {

    private static final String TAG = "ErrorSink";

    @Override
    public void accept(Throwable throwable) {
        Logger.error(TAG, "Undelivered error", throwable);
    }
}
