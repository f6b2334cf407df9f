package app.device;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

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
}
