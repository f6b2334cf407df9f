package app.camera.sdk.cloud.link.data;

/**
 * A camera to add by its MAC address alone.
 */
public class AddCameraByMac {

    public final String name;
    public final long zoneId;
    public final String mac;

    public AddCameraByMac(String name, long zoneId, String mac) {
        this.name = name;
        this.zoneId = zoneId;
        this.mac = mac;
    }
}
