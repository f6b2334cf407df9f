package lib.core.thread;

import app.util.ThreadUtils;

/**
 * Runs view and dialog updates, wherever they are asked for, on the main thread.
 */
public final class BackgroundRunner {

    private BackgroundRunner() {
    }

    public static void run(Runnable runnable) {
        ThreadUtils.runOnMainThread(runnable);
    }
}
