package app.events;

/**
 * A camera's recording status as a live update carries it.
 */
public class CameraStatus {

    private long cameraId;
    private String recordingStatus;

    public long getCameraId() {
        return cameraId;
    }

    public String getRecordingStatus() {
        return recordingStatus;
    }
}
