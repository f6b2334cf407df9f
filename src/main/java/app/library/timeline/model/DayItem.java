package app.library.timeline.model;

import java.util.Date;

/**
 * A day of the timeline: its first moment in the camera's time zone.
 */
public class DayItem {

    private final Date date;
    private final String timeZone;

    public DayItem(Date date, String timeZone) {
        this.date = date;
        this.timeZone = timeZone;
    }

    public Date getDate() {
        return date;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
