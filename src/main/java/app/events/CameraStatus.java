package app.events;

/**
 * A camera's recording status as a live update carries it.
 */
public class CameraStatus {

    private String recordingStatus;

    public String getRecordingStatus() {
        return recordingStatus;
    }
}
