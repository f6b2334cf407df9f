package app.device;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {

    private DateFormats() {
    }

    /**
     * The user's date and time formats, in that order.
     */
    public static DateFormat getDateTimeFormat(Context context) {
        String date = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toPattern();
        String time = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context)).toPattern();
        return new SimpleDateFormat(date + " " + time);
    }

    /**
     * The day and hour a daily summary runs up to, as in a summary's file name.
     */
    public static DateFormat summaryDateFormat() {
        return new SimpleDateFormat("d MMM yyyy HH.mm", Locale.US);
    }
}
