package sdk.camera.impl.nubo.api.camera.rest.model;

/**
 * What a camera tells of itself on its hotspot: its model and serial number.
 */
public class DeviceInfo {

    private String model;
    private String serial;

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }
}
