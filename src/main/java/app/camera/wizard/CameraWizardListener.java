package app.camera.wizard;

import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;

/**
 * How an addition ends: the new camera's id, or the error with the device it concerns.
 */
public interface CameraWizardListener {

    void onCameraAdded(long cameraId);

    void onError(Device device, MobileSdkError error);
}
