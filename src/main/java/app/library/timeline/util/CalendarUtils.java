package app.library.timeline.util;

import java.util.Calendar;

public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Sets the calendar to the start of the day, in its own time zone, that holds the timestamp.
     */
    public static Calendar setTime(Calendar calendar, long timestamp) {
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
