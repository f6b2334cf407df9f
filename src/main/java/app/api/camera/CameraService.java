/*
 * Declares the camera endpoints of the cloud REST API as a Retrofit interface, with paths relative
 * to the client's base URL. It covers reading cameras and their status, mode, location, info,
 * connection and SIM data, and changing arm mode, zone, pan-tilt-zoom, microphone, video settings
 * and Wi-Fi. Reads answer with a Single of the decoded body, and writes that return no body answer
 * with a Completable. Wi-Fi changes answer with the firmware job that carries them out.
 * Form-encoded methods send their @Field values in the request body, and each {cameraId}
 * placeholder is filled from the long argument.
 */
package app.api.camera;

import com.norlenex.nubo.data.model.WifiStatus;

import app.core.base.data.entity.ConnectionCredentials;
import app.core.base.data.entity.ConnectionDetails;
import app.core.base.data.entity.VideoSettings;
import app.core.shared.data.capabilities.CapabilitySettings;
import app.core.shared.data.model.MicrophoneStatus;
import app.core.shared.data.model.sim.SimDataUsage;
import app.events.Camera;
import app.events.CameraInfo;
import app.events.MobileStatus;
import app.events.job.FirmwareJob;
import core.mobile.app.data.model.MicrophoneState;
import app.main.core.camera.events.sim.SimCard;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CameraService {

    @GET("cameras")
    Single<Camera[]> getCameras();

    @GET("cameras/locations")
    Single<Camera[]> getLocations();

    /**
     * Answers with a List, while getCameras and getLocations answer with arrays, so callers handle
     * the two shapes differently.
     */
    @GET("cameras/modes")
    Single<List<Camera>> getAllCamerasMode();

    @GET("cameras/{cameraId}")
    Single<Camera> getCamera(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/status")
    Single<Camera> getCameraStatus(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/mode")
    Single<Camera> getCameraMode(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/location")
    Single<Camera> getCameraLocation(@Path("cameraId") long cameraId);

    /**
     * Form fields go through Retrofit's string conversion, which is toString by default, so the
     * arm mode travels as that text next to the armModeSettings string.
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/mode")
    Completable setArmMode(@Path("cameraId") long cameraId, @Field("armMode") Camera.ArmMode armMode,
                           @Field("armModeSettings") String armModeSettings);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/zone")
    Single<String> moveCameraToZone(@Path("cameraId") long cameraId, @Field("zoneId") long zoneId);

    @GET("cameras/{cameraId}/info")
    Single<CameraInfo> getCameraInfo(@Path("cameraId") long cameraId);

    /**
     * The command string is passed to the cloud unchanged, with no check on the client side.
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/ptz")
    Completable setPtz(@Path("cameraId") long cameraId, @Field("command") String command);

    /**
     * Same GET path as getMicrophoneStatus; only the type the body is decoded into differs.
     */
    @GET("cameras/{cameraId}/microphone")
    Single<MicrophoneState> getMicrophone(@Path("cameraId") long cameraId);

    /**
     * Sends the camera's id and name.
     */
    @PUT("cameras")
    Completable updateCamera(@Body Camera camera);

    @GET("cameras/{cameraId}/subscription")
    Single<Camera> getSubscriptionRights(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/connection")
    Single<ConnectionDetails> getConnectionDetails(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/credentials")
    Single<ConnectionCredentials> getConnectionCredentials(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/microphone")
    Single<MicrophoneStatus> getMicrophoneStatus(@Path("cameraId") long cameraId);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/microphone")
    Completable setMicrophoneEnabled(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @GET("cameras/{cameraId}/sim")
    Single<SimCard> getSimCard(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/mobile")
    Single<MobileStatus> getMobileStatus(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/wifi")
    Single<WifiStatus> getWifiStatus(@Path("cameraId") long cameraId);

    /**
     * The networks in range of the camera, each with its setup state.
     */
    @GET("cameras/{cameraId}/wifi/networks")
    Single<List<WifiStatus>> getWifiNetworks(@Path("cameraId") long cameraId);

    /**
     * Turns the camera's Wi-Fi on or off, joining the given network when one is given.
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/wifi")
    Single<FirmwareJob> setWifiEnabled(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled,
                                       @Field("networkId") String networkId);

    /**
     * Picks a network by the id the camera already knows. The network id fills a path segment,
     * while connectWithPassword names a network by ssid in the body.
     */
    @POST("cameras/{cameraId}/wifi/networks/{networkId}/connect")
    Single<FirmwareJob> connectToNetwork(@Path("cameraId") long cameraId, @Path("networkId") String networkId);

    /**
     * The ssid and password go as form fields in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("cameras/{cameraId}/wifi/networks")
    Single<FirmwareJob> connectWithPassword(@Path("cameraId") long cameraId, @Field("ssid") String ssid,
                                            @Field("password") String password);

    /**
     * Returns no body, so the caller sees only success or failure.
     */
    @DELETE("cameras/{cameraId}/wifi/networks/{networkId}")
    Completable forgetNetwork(@Path("cameraId") long cameraId, @Path("networkId") String networkId);

    @GET("cameras/{cameraId}/video")
    Single<VideoSettings> getVideoSettings(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/video/stream")
    Single<CapabilitySettings> getStreamSettings(@Path("cameraId") long cameraId);

    /**
     * One endpoint serves every video setting because the setting's name fills the path. For
     * instance, setting "brightness" to "60" on camera 5 becomes PUT cameras/5/video/brightness
     * with the form body value=60.
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/video/{setting}")
    Completable setVideoSetting(@Path("cameraId") long cameraId, @Path("setting") String setting,
                                @Field("value") String value);

    @POST("cameras/{cameraId}/video/defaults")
    Completable restoreDefaultVideoSettings(@Path("cameraId") long cameraId);

    /**
     * The pin is the account password; null when none is asked.
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "cameras/{cameraId}", hasBody = true)
    Completable deleteCamera(@Path("cameraId") long cameraId, @Field("pin") String pin);

    /**
     * Lives under sims/ instead of cameras/, so it takes the SIM's ICCID string rather than a
     * camera id.
     */
    @GET("sims/{iccid}/usage")
    Single<SimDataUsage> getSimDataUsage(@Path("iccid") String iccid);
}
