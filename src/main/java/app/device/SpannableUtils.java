/*
 * Builds coloured text and shows toasts, mapping the app's own two-value ToastDuration onto the
 * platform's short and long toast lengths.
 */
package app.device;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

public final class SpannableUtils {

    public enum ToastDuration {
        Short,
        Long
    }

    private SpannableUtils() {
    }

    /**
     * The text with the first occurrence of part drawn in the colour.
     */
    public static SpannableString highlight(String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        // A null part gives -1, so no span is set; indexOf finds only the first match, e.g.
        // highlighting "on" in "on and on" colours characters 0 to 2 and leaves the later "on"
        // plain.
        int start = part == null ? -1 : text.indexOf(part);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static void showToast(Context context, String message, ToastDuration duration) {
        // Any value other than Long, null included, gives the short length.
        Toast.makeText(context, message, duration == ToastDuration.Long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
