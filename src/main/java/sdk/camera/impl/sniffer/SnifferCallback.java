package sdk.camera.impl.sniffer;

import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;

/**
 * What the sniffer reports: cameras found and lost on the network while it runs, a camera found at
 * a probed address, and errors. A probe-only caller needs only the last two.
 */
public interface SnifferCallback {

    default void onCameraFound(Device device) {
    }

    default void onCameraLost(Device device) {
    }

    void onDeviceDetected(Device device);

    void onError(MobileSdkError error);
}
