package app.data.model.recording;

/**
 * A stretch of time that a camera recorded, in epoch milliseconds.
 */
public class Recording {

    private long id;
    private long cameraId;
    private long startTime;
    private long endTime;

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
