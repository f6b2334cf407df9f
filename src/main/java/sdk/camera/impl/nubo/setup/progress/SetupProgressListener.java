package sdk.camera.impl.nubo.setup.progress;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.List;

import sdk.camera.impl.nubo.api.camera.rest.model.DeviceInfo;

/**
 * Follows a Nubo camera's setup: the hotspots found, the pairing's progress (0 to 1) and end, the
 * Wi-Fi networks the camera sees, and the camera ready in the cloud or an error.
 */
public interface SetupProgressListener {

    void onHotspotsFound(List<CameraHotspot> hotspots);

    void onProgress(float progress);

    void onPairingReady(DeviceInfo deviceInfo);

    void onWifiListUpdated(List<WifiNetwork> networks);

    void onCameraReady(long cameraId);

    void onError(MobileSdkError error);
}
