/*
 * Holds a fixed snapshot of what setup found, filled step by step through SetupStateBuilder and
 * frozen by build. The device, SIM card and mobile connection can be read from the built state.
 */
package sdk.camera.impl.nubo.setup.mobile.state;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Mobile;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.SimCard;

import sdk.camera.impl.nubo.api.camera.rest.model.DeviceInfo;
import sdk.camera.impl.nubo.api.camera.rest.model.FirmwareInfo;

/**
 * What pairing with a Nubo camera found: its firmware, the device, its SIM card, its mobile
 * connection (with the carrier it finds) and the connection state: 0 no usable SIM, 1 mobile not
 * supported, 2 PIN required, 3 mobile ready.
 */
public class CameraSetupState {

    private final FirmwareInfo firmware;
    private final DeviceInfo device;
    private final SimCard simCard;
    private final Mobile mobile;
    private final int connectionState;

    /**
     * Copies the builder's references, so setters called after build do not change this state,
     * though the objects themselves are shared with the builder.
     */
    private CameraSetupState(SetupStateBuilder builder) {
        firmware = builder.firmware;
        device = builder.device;
        simCard = builder.simCard;
        mobile = builder.mobile;
        connectionState = builder.connectionState;
    }

    public DeviceInfo getDeviceInfo() {
        return device;
    }

    /**
     * Returns the same Mobile object as getMobileInfo; the carrier is read from it.
     */
    public Mobile getCarrierInfo() {
        return mobile;
    }

    public Mobile getMobileInfo() {
        return mobile;
    }

    public SimCard getSimCard() {
        return simCard;
    }

    /**
     * Setters may run in any order and any number of times, and the last value wins. An unset
     * object stays null, and an unset connectionState stays 0, which the state's codes read as no
     * usable SIM.
     */
    public static class SetupStateBuilder {

        private FirmwareInfo firmware;
        private DeviceInfo device;
        private SimCard simCard;
        private Mobile mobile;
        private int connectionState;

        public void setFirmware(FirmwareInfo firmware) {
            this.firmware = firmware;
        }

        public void setDevice(DeviceInfo device) {
            this.device = device;
        }

        /**
         * The SIM card and mobile can be read back before build; the other builder fields cannot.
         */
        public SimCard getSimCard() {
            return simCard;
        }

        public void setSimCard(SimCard simCard) {
            this.simCard = simCard;
        }

        public Mobile getMobile() {
            return mobile;
        }

        public void setMobile(Mobile mobile) {
            this.mobile = mobile;
        }

        public void setConnectionState(int connectionState) {
            this.connectionState = connectionState;
        }

        public CameraSetupState build() {
            return new CameraSetupState(this);
        }
    }
}
