/*
 * Precondition helpers that fail fast with standard exceptions.
 */
package player.util;

import android.os.Handler;

/**
 * Argument checks of the player's listener helpers.
 */
public final class Util {

    private Util() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns its argument so the check can be used inline, for example in an assignment.
     */
    public static Handler requireHandler(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        return handler;
    }
}
