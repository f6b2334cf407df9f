package app.timeline;

/**
 * An event on the timeline: when it happened, in epoch milliseconds, and its type's name.
 */
public class EventItem {

    private final long timestamp;
    private final String name;

    public EventItem(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }
}
