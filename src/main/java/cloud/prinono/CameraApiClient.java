package cloud.prinono;

import io.reactivex.Single;

import modules.camera.mobile.cloud.link.api.CloudApi;
import modules.camera.mobile.hotspot.HotspotClient;

/**
 * The cloud as the setup wizards reach it.
 */
public interface CameraApiClient {

    /**
     * Waits until the phone has left the camera's hotspot, then whether the cloud answers.
     */
    Single<Boolean> pingWhenHotspotReady(HotspotClient hotspotClient);

    CloudApi api();
}
