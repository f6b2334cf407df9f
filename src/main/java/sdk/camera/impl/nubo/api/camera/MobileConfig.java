package sdk.camera.impl.nubo.api.camera;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;

import java.util.List;

/**
 * What a camera's mobile connection is activated with: the account's secret and the carriers
 * (with their access points) the account may use.
 */
public class MobileConfig {

    private final String accountSecret;
    private final List<Carrier> carriers;

    public MobileConfig(String accountSecret, List<Carrier> carriers) {
        this.accountSecret = accountSecret;
        this.carriers = carriers;
    }

    public List<Carrier> getCarriers() {
        return carriers;
    }
}
