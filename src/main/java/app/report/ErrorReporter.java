package app.report;

import app.ui.notice.ErrorSink;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Sends Rx errors that no subscriber can take any more to the sink instead of crashing the app.
 */
public class ErrorReporter implements Runnable {

    private final ErrorSink sink;

    public ErrorReporter(ErrorSink sink) {
        this.sink = sink;
    }

    @Override
    public void run() {
        RxJavaPlugins.setErrorHandler(sink);
    }
}
