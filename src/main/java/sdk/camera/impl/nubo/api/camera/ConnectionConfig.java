package sdk.camera.impl.nubo.api.camera;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.AccessPointName;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
import com.norlenex.nubo.application.M2Application;

import java.util.Collections;
import java.util.List;

import app.camera.sdk.cloud.link.data.AccountConnectionInfo;
import app.camera.sdk.cloud.link.data.SubscriptionCapabilities;
import app.camera.sdk.cloud.link.data.SubscriptionSlots;
import app.events.SupportedDeviceType;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;

/**
 * The account's whole setup configuration for a Nubo camera: besides what it may add, the
 * carriers with their access points, a new secret for the camera to register with and the
 * account's secret.
 */
public class ConnectionConfig extends AccountConnectionInfo {

    private static final int CAMERA_RETRIES = 3;
    private static final long CAMERA_RETRY_DELAY_MS = 1000L;

    private final List<Carrier> carriers;
    private final String cameraSecret;
    private final String accountSecret;

    public ConnectionConfig(List<SupportedDeviceType> deviceTypes, SubscriptionSlots slots,
                            SubscriptionCapabilities capabilities, List<Carrier> carriers,
                            String cameraSecret, String accountSecret) {
        super(deviceTypes, slots, capabilities);
        this.carriers = carriers;
        this.cameraSecret = cameraSecret;
        this.accountSecret = accountSecret;
    }

    @Override
    public boolean isComplete() {
        return !carriers.isEmpty() && cameraSecret != null && accountSecret != null;
    }

    /**
     * How often a request to the camera that cannot reach it is tried again.
     */
    public RetryPolicy getRetryPolicy() {
        return new RetryPolicy(CAMERA_RETRIES, CAMERA_RETRY_DELAY_MS);
    }

    /**
     * The cloud that the camera registers with.
     */
    public String getRegistrationUrl() {
        return M2Application.getBaseUrl() + "/rest/v2.2/";
    }

    public String getRegistrationCode() {
        return cameraSecret;
    }

    public MobileConfig getMobileConfig() {
        return new MobileConfig(accountSecret, carriers);
    }

    /**
     * The access points of the account's carrier of this name; none when it has no such carrier.
     */
    public List<AccessPointName> resolveCarrier(Carrier carrier) {
        for (Carrier known : carriers) {
            if (known.getName().equals(carrier.getName())) {
                return known.getDetails();
            }
        }
        return Collections.emptyList();
    }

    public Carrier getDefaultCarrier() {
        return carriers.get(0);
    }
}
