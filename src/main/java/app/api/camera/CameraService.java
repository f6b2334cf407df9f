package app.api.camera;

import com.norlenex.nubo.data.model.WifiStatus;

import app.events.Camera;
import app.events.CameraInfo;
import app.events.MobileStatus;
import app.events.capabilities.GeneralCapabilities;
import app.events.capabilities.PtzCapabilities;
import core.mobile.app.data.model.MicrophoneState;
import app.main.core.camera.events.sim.SimCard2;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CameraService {

    @GET("cameras")
    Single<Camera[]> getCameras();

    @GET("cameras/locations")
    Single<Camera[]> getLocations();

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

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/mode")
    Completable setArmMode(@Path("cameraId") long cameraId, @Field("armMode") Camera.ArmMode armMode,
                           @Field("armModeSettings") String armModeSettings);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/zone")
    Single<String> moveCameraToZone(@Path("cameraId") long cameraId, @Field("zoneId") long zoneId);

    @GET("cameras/{cameraId}/info")
    Single<CameraInfo> getCameraInfo(@Path("cameraId") long cameraId);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/ptz")
    Completable setPtz(@Path("cameraId") long cameraId, @Field("command") String command);

    @GET("cameras/{cameraId}/microphone")
    Single<MicrophoneState> getMicrophone(@Path("cameraId") long cameraId);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/microphone")
    Completable setMicrophoneEnabled(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @GET("cameras/{cameraId}/capabilities")
    Single<GeneralCapabilities> getGeneralCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/capabilities/ptz")
    Single<PtzCapabilities> getPtzCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/sim")
    Single<SimCard2> getSimCard(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/mobile")
    Single<MobileStatus> getMobileStatus(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/wifi")
    Single<WifiStatus> getWifiStatus(@Path("cameraId") long cameraId);
}
