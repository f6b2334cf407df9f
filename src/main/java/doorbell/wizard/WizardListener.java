/*
 * Callbacks for each stage of doorbell setup: hotspots found, device reached, Wi-Fi networks
 * listed, the new camera's id once ready, or a failure as an SDK error.
 */
package doorbell.wizard;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.List;

/**
 * What the doorbell setup reports, from background threads.
 */
public interface WizardListener {

    void onHotspotsFound(List<CameraHotspot> hotspots);

    void onDeviceConnected();

    void onWifiNetworksFound(List<WifiNetwork> networks);

    void onCameraReady(long cameraId);

    void onError(MobileSdkError error);
}
