package app.data.model.recording;

/**
 * One file of a camera's recorded footage and the time it covers, in epoch milliseconds.
 */
public class RecordingChunk {

    private long startTime;
    private long endTime;
    private String url;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getUrl() {
        return url;
    }
}
