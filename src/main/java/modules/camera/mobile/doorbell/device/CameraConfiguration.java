/*
 * Holds what a doorbell setup reads from the account: slot counts and the device-type list. It
 * also holds four credential fields that stay null until the setup fills them in through setters.
 * canAddCamera combines the slot check with the doorbell type lookup.
 */
package modules.camera.mobile.doorbell.device;

import app.camera.sdk.cloud.link.data.SubscriptionSlots;
import app.events.SupportedDeviceType;
import app.mobile.core.data.model.user.UserInfo;

import java.util.List;

/**
 * What a doorbell setup needs from the account: the doorbell's device type, free camera slots,
 * and the doorbell's default and cloud credentials.
 */
public class CameraConfiguration {

    private static final String DOORBELL_MODEL = "Doorbell";

    private final SubscriptionSlots slots;
    private final List<SupportedDeviceType> deviceTypes;
    private String defaultUsername;
    private String defaultPassword;
    private String cloudUsername;
    private String cloudPassword;

    public CameraConfiguration(SubscriptionSlots slots, UserInfo user, List<SupportedDeviceType> deviceTypes) {
        this.slots = slots;
        this.deviceTypes = deviceTypes;
    }

    /**
     * The doorbell's device type, or -1 when the subscription offers none; throws when the cloud
     * gave no device types at all.
     */
    public int getDeviceTypeId() {
        if (deviceTypes.isEmpty()) {
            throw new IllegalStateException("No device types");
        }
        for (SupportedDeviceType type : deviceTypes) {
            // Calling equals on the constant means a null model does not throw. Only an exact,
            // case-sensitive "Doorbell" matches, and the first match wins.
            if (DOORBELL_MODEL.equals(type.getTypeInfo().getModel())) {
                return type.getTypeId();
            }
        }
        return -1;
    }

    public boolean hasFreeCameraSlots() {
        // Strict less-than: with total 5, used 4 gives true and used 5 gives false.
        return slots.used < slots.total;
    }

    public boolean canAddCamera() {
        // Slots are checked first, so with no free slot the device types are never examined and
        // the empty-list exception cannot occur. With a free slot and an empty list, it throws.
        return hasFreeCameraSlots() && getDeviceTypeId() != -1;
    }

    public String getDefaultUsername() {
        return defaultUsername;
    }

    public void setDefaultUsername(String defaultUsername) {
        this.defaultUsername = defaultUsername;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public String getCloudUsername() {
        return cloudUsername;
    }

    public void setCloudUsername(String cloudUsername) {
        this.cloudUsername = cloudUsername;
    }

    public String getCloudPassword() {
        return cloudPassword;
    }

    public void setCloudPassword(String cloudPassword) {
        this.cloudPassword = cloudPassword;
    }
}
