package app.library.timeline.model;

/**
 * A recording on the timeline, from its start to its end in epoch milliseconds.
 */
public class RecordingItem {

    private final long startTime;
    private final long endTime;

    public RecordingItem(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
