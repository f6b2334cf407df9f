/*
 * Holds the cloud's reply for an added camera. getDevice rebuilds an SDK Device from the MAC,
 * manufacturer and model, with empty strings for the other two address parts.
 */
package app.camera.sdk.cloud.link.data;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.data.DeviceModelInfo;

/**
 * The camera the cloud added: its id, MAC address and model.
 */
public class AddCameraResponse {

    private long id;
    private String mac;
    private String manufacturer;
    private String model;

    /**
     * The same id also becomes the Device id in getDevice.
     */
    public long getCameraId() {
        return id;
    }

    public Device getDevice() {
        return new Device(new Address("", "", mac), new DeviceModelInfo(manufacturer, model), (int) id);
    }
}
