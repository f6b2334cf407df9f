package modules.camera.mobile.hotspot;

/**
 * The phone's connection to a camera's own Wi-Fi hotspot.
 */
public interface HotspotClient {

    boolean isConnectedToHotspot();
}
