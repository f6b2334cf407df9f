package app.api.camera;

import app.events.Camera;
import app.events.CameraInfo;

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
}
