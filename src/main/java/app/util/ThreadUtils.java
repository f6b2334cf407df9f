package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a shared background pool; execute() keeps camera-list
 * updates in order on a single thread.
 */
public final class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static ExecutorService background = Executors.newCachedThreadPool();

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    private ThreadUtils() {
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static synchronized void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void execute(Runnable runnable) {
        SERIAL.execute(runnable);
    }

    /**
     * Waits on the calling thread; an interrupt ends the wait early and stays set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drops queued background work and interrupts what runs; later work goes to a new pool.
     */
    public static synchronized void cancelAll() {
        background.shutdownNow();
        background = Executors.newCachedThreadPool();
    }
}
