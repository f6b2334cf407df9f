package app.events;

/**
 * A camera's model and firmware version.
 */
public class CameraInfo {

    public final String model;
    public final String firmware;

    public CameraInfo(String model, String firmware) {
        this.model = model;
        this.firmware = firmware;
    }
}
