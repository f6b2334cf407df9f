package sdk.camera.impl.nubo.setup.mobile.flow.check;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Mobile;

import sdk.camera.impl.nubo.api.camera.MobileConfig;

/**
 * Whether a camera's mobile connection can be used: the carrier it finds is one the account has.
 */
public class MobileStateChecker {

    private final Mobile mobile;
    private final MobileConfig config;

    public MobileStateChecker(Mobile mobile, MobileConfig config) {
        this.mobile = mobile;
        this.config = config;
    }

    public Boolean isSupported() {
        if (mobile.getCarrier() == null) {
            return false;
        }
        for (Carrier carrier : config.getCarriers()) {
            if (carrier.getName().equals(mobile.getCarrier().getName())) {
                return true;
            }
        }
        return false;
    }
}
