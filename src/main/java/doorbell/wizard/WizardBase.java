package doorbell.wizard;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.Map;

/**
 * The steps of a doorbell setup: configure (zone, camera), join the hotspot, list the Wi-Fi
 * networks the device sees, send one, release.
 */
public abstract class WizardBase {

    public abstract void configure(Map<String, String> metadata);

    public abstract void connectHotspot(CameraHotspot cameraHotspot);

    public abstract void scanNetworks();

    public abstract void connectToWifi(WifiNetwork wifiNetwork, String cameraName);

    public abstract void disconnect();

    public abstract void release();
}
