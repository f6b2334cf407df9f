package app.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;

import app.log.Logger;
import retrofit2.HttpException;

/**
 * Small helpers around the keyboard, notifications and links.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean areNotificationsAvailable(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Notes how long a live stream took to start or to fail.
     */
    public static void reportStreamStartTime(boolean started, long millis) {
        Log.i("StreamStartTime", (started ? "started in " : "failed after ") + millis + " ms");
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts the intent; when nothing on the device handles it, nothing happens.
     */
    public static void launchIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("KeyboardUtils", "launchIntent()::No activity for " + intent);
        }
    }

    /**
     * Whether the server refused the sent values (HTTP 400).
     */
    public static boolean isValidationError(Throwable throwable) {
        return throwable instanceof HttpException && ((HttpException) throwable).code() == 400;
    }
}
