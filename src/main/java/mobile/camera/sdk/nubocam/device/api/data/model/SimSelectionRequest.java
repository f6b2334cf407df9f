package mobile.camera.sdk.nubocam.device.api.data.model;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.AccessPointName;

/**
 * The access point a camera's SIM is to use, and the SIM state that choice gives.
 */
public class SimSelectionRequest {

    private final AccessPointName apn;
    private final String state;

    public SimSelectionRequest(AccessPointName apn, String state) {
        this.apn = apn;
        this.state = state;
    }
}
