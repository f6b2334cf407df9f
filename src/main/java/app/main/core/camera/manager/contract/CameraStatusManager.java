package app.main.core.camera.manager.contract;

import com.norlenex.nubo.data.model.WifiStatus;

import app.events.MobileStatus;
import app.main.core.camera.events.sim.SimCard;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Per-camera Wi-Fi, mobile and SIM status, cached and refreshed from the cloud.
 */
public interface CameraStatusManager {

    void onDestroy();

    void clearCache();

    void clearPendingRequests();

    void refreshSimCard(long cameraId);

    Observable<SimCard> observeSimCard(long cameraId);

    void refreshMobileStatus(long cameraId);

    Single<MobileStatus> fetchMobileStatus(long cameraId);

    MobileStatus getCachedMobileStatus(long cameraId);

    Observable<MobileStatus> observeMobileStatus(long cameraId);

    WifiStatus getWifiStatus(long cameraId);

    Observable<WifiStatus> observeWifiStatus(long cameraId);

    void refreshWifiStatus(long cameraId);

    Single<WifiStatus> fetchWifiStatus(long cameraId);

    SimCard getCachedSimCard(long cameraId);

    void setNetworkId(long cameraId, String networkId);

    /**
     * Drops the camera's cached Wi-Fi status and fetches it again.
     */
    void resetWifiStatus(long cameraId);

    /**
     * The network the camera knows under this id, from its cached Wi-Fi status; null if none.
     */
    WifiStatus findWifiStatus(long cameraId, String networkId);
}
