package modules.camera.mobile.hotspot;

import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

/**
 * The phone's connection to a camera's own Wi-Fi hotspot.
 */
public interface HotspotClient {

    void startScan();

    void connect(CameraHotspot hotspot);

    void disconnect();

    /**
     * Joins the hotspot last asked for again.
     */
    void reconnect();

    void release();

    boolean isConnectedToHotspot();
}
