/*
 * Retrofit interface for the cloud REST endpoints used during camera setup. Each method returns an
 * RxJava Single or Completable that performs the HTTP call when subscribed. Paths are relative, so
 * they resolve against the base URL of whichever Retrofit creates the interface, and camera ids
 * fill the {cameraId} segment.
 */
package modules.camera.mobile.cloud.link.api;

import app.camera.sdk.cloud.link.data.AddCameraBody;
import app.camera.sdk.cloud.link.data.AddCameraByMac;
import app.camera.sdk.cloud.link.data.AddCameraResponse;
import app.camera.sdk.cloud.link.data.CameraStatus;
import app.camera.sdk.cloud.link.data.CameraStatusDetails;
import app.camera.sdk.cloud.link.data.PnpDetails;
import app.camera.sdk.cloud.link.data.SubscriptionCapabilities;
import app.camera.sdk.cloud.link.data.SubscriptionSlots;
import app.events.SupportedDeviceType;
import app.mobile.core.data.model.user.UserInfo;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
import modules.camera.mobile.cloud.link.model.CloudCredentials;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The cloud's REST calls that the setup wizards make.
 */
public interface CloudApi {

    @GET("ping")
    Single<String> ping();

    @GET("devices/types")
    Single<List<SupportedDeviceType>> getDeviceTypes();

    @GET("subscription/slots")
    Single<SubscriptionSlots> getSubscriptionSlots();

    @GET("subscription/capabilities")
    Single<SubscriptionCapabilities> getSubscriptionCapabilities();

    @GET("carriers")
    Single<List<Carrier>> getCarriers();

    /**
     * A new secret that a camera registers with.
     */
    @POST("cameras/secret")
    Single<String> getCameraSecret();

    /**
     * Read with GET, unlike cameras/secret, which is a POST that issues a new secret.
     */
    @GET("accounts/secret")
    Single<String> getAccountSecret();

    @POST("cameras")
    Single<AddCameraResponse> addCamera(@Body AddCameraBody body);

    /**
     * A camera added this way is then followed with pollStatus on its id.
     */
    @POST("cameras/mac")
    Single<AddCameraResponse> addCameraByMac(@Body AddCameraByMac body);

    /**
     * Answers once the camera added by MAC address is connected or has failed; 504 when it takes
     * too long.
     */
    @GET("cameras/{cameraId}/addition")
    Single<CameraStatusDetails> pollStatus(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/validation")
    Single<CameraStatus> getCameraStatus(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/pnp")
    Single<PnpDetails> getPnpDetails(@Path("cameraId") long cameraId);

    /**
     * Completable: success carries no body, only completion or an error.
     */
    @DELETE("cameras/{cameraId}")
    Completable removeCamera(@Path("cameraId") long cameraId);

    @GET("users/me")
    Single<UserInfo> getUser();

    /**
     * The user name and password a device of this type has out of its box.
     */
    @GET("devices/types/{typeId}/credentials")
    Single<CloudCredentials> getDefaultCredentials(@Path("typeId") int typeId);

    /**
     * Credentials of one added camera, unlike getDefaultCredentials, which goes by device type id.
     */
    @GET("cameras/{cameraId}/credentials")
    Single<CloudCredentials> getCameraCredentials(@Path("cameraId") long cameraId);
}
