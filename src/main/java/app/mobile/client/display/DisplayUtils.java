/*
 * Converts dp to pixels by screen density, rounded: 16 dp at density 2.75 gives 44.
 */
package app.mobile.client.display;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
