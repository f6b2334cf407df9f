package brabevo.wizard;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.ArrayList;
import java.util.Map;

import mobile.camera.sdk.nubocam.device.api.data.model.NetworkTarget;

/**
 * The setup of a Nubo camera (BrabeVo) over its own hotspot, as its screen drives it.
 */
public abstract class BrabeVoWizard {

    /**
     * Starts the setup; keys "zoneId", "cameraId" and "modelRegion".
     */
    public abstract void setConfiguration(Map<String, String> values);

    public abstract void selectHotspot(CameraHotspot hotspot);

    public abstract void refreshWifiList();

    /**
     * The SIM's carrier with its access points, or the default carrier.
     */
    public abstract ArrayList<Carrier> getCarriers(int options);

    /**
     * Puts the camera on this Wi-Fi network or access point (none: as it is) and adds it.
     */
    public abstract void connect(NetworkTarget networkInterface, String cameraName);

    public abstract void addCamera(String mac, String name);

    public abstract void disconnect();

    public abstract void cancel();
}
