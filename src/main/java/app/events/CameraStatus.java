package app.events;

/**
 * A camera's recording and connection status as a live update carries it.
 */
public class CameraStatus {

    private long cameraId;
    private String recordingStatus;
    private String connectionStatus;
    private String deviceState;

    public long getCameraId() {
        return cameraId;
    }

    public String getRecordingStatus() {
        return recordingStatus;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public String getDeviceState() {
        return deviceState;
    }
}
