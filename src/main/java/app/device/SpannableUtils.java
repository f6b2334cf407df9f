package app.device;

import android.content.Context;
import android.widget.Toast;

public final class SpannableUtils {

    public enum ToastDuration {
        Short,
        Long
    }

    private SpannableUtils() {
    }

    public static void showToast(Context context, String message, ToastDuration duration) {
        Toast.makeText(context, message, duration == ToastDuration.Long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
