/*
 * Reads what a camera can do, with one GET per area: general, video stream, footage, Wi-Fi and
 * pan-tilt-zoom capabilities under cameras/{cameraId}/capabilities. Each call answers with a
 * Single of the decoded body.
 */
package app.api.capabilities;

import app.events.CapabilityTypes.CapabilityTypesGeneralCapabilities;
import app.events.CapabilityTypes.PtzCapabilities;
import app.events.CapabilityTypes.WifiCapabilities;
import app.events.SubscriptionTypes.SubscriptionCapabilities;
import app.events.VideoTypes.VideoCapabilities;
import app.footage.FootageCapabilities;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CapabilitiesApi {

    @GET("cameras/{cameraId}/capabilities")
    Single<CapabilityTypesGeneralCapabilities> getGeneralCapabilities(@Path("cameraId") long cameraId);

    /**
     * The only call here that takes no camera id; the path is account-wide.
     */
    @GET("subscription/capabilities")
    Single<SubscriptionCapabilities> getSubscriptionCapabilities();

    @GET("cameras/{cameraId}/capabilities/video")
    Single<VideoCapabilities> getVideoStreamCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/capabilities/footage")
    Single<FootageCapabilities> getFootageCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/capabilities/wifi")
    Single<WifiCapabilities> getWifiCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/capabilities/ptz")
    Single<PtzCapabilities> getPtzCapabilities(@Path("cameraId") long cameraId);
}
