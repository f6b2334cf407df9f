/*
 * Immutable bus message naming the camera that changed and the kind of change; JobRepository's
 * dismissProgressDialog posts one of type Complete.
 */
package app.events.model;

public class CameraUpdateEvent {

    private final BusEventType type;
    private final long cameraId;

    public CameraUpdateEvent(BusEventType type, long cameraId) {
        this.type = type;
        this.cameraId = cameraId;
    }

    public BusEventType getType() {
        return type;
    }

    public long getCameraId() {
        return cameraId;
    }
}
