package app.camera.sdk.wizard.model;

import com.cameramanager.mobile_sdk.camera_core.data.Device;

/**
 * One camera on its way into the account: the device, the name and zone it gets, and its camera
 * id once the cloud has added it.
 */
public class WizardBundle {

    public Device device;
    public final String cameraName;
    public final long zoneId;
    public long cameraId;

    public WizardBundle(Device device, String cameraName, long zoneId) {
        this.device = device;
        this.cameraName = cameraName;
        this.zoneId = zoneId;
    }

    /**
     * The device as the cloud added it, with its camera id.
     */
    public void setDevice(Device device) {
        this.device = device;
        this.cameraId = device.getId();
    }
}
