/*
 * Orders camera events by their timestamp, newest first, for sorting lists in descending time
 * order.
 */
package app.zone.util;

import com.norlenex.nubo.data.model.events.CameraEvent;

import java.util.Comparator;

/**
 * Comparator to order events by time, newest first.
 */
public class EventTimeComparator implements Comparator<CameraEvent> {

    @Override
    public int compare(CameraEvent lhs, CameraEvent rhs) {
        // A larger (newer) timestamp sorts ahead, so 200 before 100.
        if (lhs.getTimestamp() < rhs.getTimestamp()) {
            return 1;
        } else if (lhs.getTimestamp() == rhs.getTimestamp()) {
            return 0;
        }
        return -1;
    }

}
