package app.camera.sdk.cloud.link.data;

import com.cameramanager.mobile_sdk.camera_core.data.Device;

import app.events.SupportedDeviceType;

import java.util.List;

/**
 * What the account may add, and how each supported camera type is added.
 */
public class AccountConnectionInfo {

    private final List<SupportedDeviceType> deviceTypes;
    private final SubscriptionSlots slots;
    private final SubscriptionCapabilities capabilities;

    public AccountConnectionInfo(List<SupportedDeviceType> deviceTypes, SubscriptionSlots slots,
                                 SubscriptionCapabilities capabilities) {
        this.deviceTypes = deviceTypes;
        this.slots = slots;
        this.capabilities = capabilities;
    }

    public boolean hasFreeSlots() {
        return slots.used < slots.total;
    }

    public boolean canAddCloudCamera() {
        return capabilities.cloudCamera;
    }

    public boolean supportsMacAddition(Device device) {
        SupportedDeviceType.TypeSettings settings = settingsOf(device);
        return capabilities.macAddition && settings != null && settings.isMacAddition();
    }

    /**
     * Whether plug and play is on for the camera's type.
     */
    public boolean isEnabled(Device device) {
        SupportedDeviceType.TypeSettings settings = settingsOf(device);
        return settings != null && settings.isPlugAndPlay();
    }

    /**
     * Whether each part of the configuration came.
     */
    public boolean isComplete() {
        return deviceTypes != null && slots != null && capabilities != null;
    }

    /**
     * The type id of the Nubo camera (model BrabeVo, "BrabeVo-REGION" outside the region "OLD");
     * -1 when the account has no such type.
     */
    public int getDeviceTypeLevel(String region) {
        String model = "OLD".equals(region) ? "BrabeVo" : "BrabeVo-" + region;
        for (SupportedDeviceType type : deviceTypes) {
            if (type.getTypeInfo().getModel().equals(model)) {
                return type.getTypeId();
            }
        }
        return -1;
    }

    private SupportedDeviceType.TypeSettings settingsOf(Device device) {
        if (device.getModelInfo() == null) {
            return null;
        }
        for (SupportedDeviceType type : deviceTypes) {
            if (type.getTypeInfo().getModel().equals(device.getModelInfo().getModelName())) {
                return type.getSettings();
            }
        }
        return null;
    }
}
