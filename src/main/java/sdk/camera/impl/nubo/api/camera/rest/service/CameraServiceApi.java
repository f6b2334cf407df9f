/*
 * Declares, for Retrofit, the HTTP calls made to a camera over its hotspot, each path relative to
 * the base URL the Retrofit instance is built with. Calls that return data give a Single of the
 * parsed body, and calls that return nothing give a Completable. With Retrofit's RxJava adapter,
 * nothing is sent until a caller subscribes, and each subscription sends its own request.
 */
package sdk.camera.impl.nubo.api.camera.rest.service;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Mobile;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.SimCard;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;

import java.util.List;

import app.events.MobileStatus;
import io.reactivex.Completable;
import io.reactivex.Single;
import mobile.camera.sdk.nubocam.device.api.data.model.SimSelectionRequest;
import mobile.camera.sdk.nubocam.device.api.data.model.WifiValidationResult;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import sdk.camera.impl.nubo.api.camera.MobileConfig;
import sdk.camera.impl.nubo.api.camera.rest.model.DeviceInfo;
import sdk.camera.impl.nubo.api.camera.rest.model.FirmwareInfo;
import sdk.camera.impl.nubo.api.camera.rest.model.RegisterRequest;

/**
 * A Nubo camera's own API on its hotspot, as its setup uses it.
 */
public interface CameraServiceApi {

    @GET("firmware")
    Single<FirmwareInfo> getFirmware();

    @GET("device")
    Single<DeviceInfo> getDevice();

    /**
     * Sends the cloud address and code as the body; the Completable completes on a successful
     * answer and carries no data.
     */
    @POST("register")
    Completable register(@Body RegisterRequest request);

    @POST("mobile/activate")
    Completable activate(@Body MobileConfig config);

    @PUT("mobile")
    Completable putMobile(@Body Mobile mobile);

    @GET("mobile")
    Single<Mobile> getMobile();

    /**
     * 404 when the camera has no SIM card.
     */
    @GET("sim")
    Single<SimCard> getSimCard();

    /**
     * The simId fills the {simId} segment, so "abc" gives sim/abc. The answer is the SIM card as
     * the camera reports it after the change.
     */
    @PUT("sim/{simId}")
    Single<SimCard> updateSim(@Path("simId") String simId, @Body SimSelectionRequest request);

    @GET("mobile/status")
    Single<MobileStatus> getMobileStatus();

    /**
     * Has the camera look for Wi-Fi networks, which scanWifiNetworks then lists.
     */
    @POST("wifi/scan")
    Completable prepareWifiScan();

    @GET("wifi/networks")
    Single<List<WifiNetwork>> scanWifiNetworks();

    /**
     * Both send the network as the body. validateWifi answers with a result object, while
     * saveWifi's Completable only tells success from failure.
     */
    @POST("wifi/validate")
    Single<WifiValidationResult> validateWifi(@Body WifiNetwork network);

    @POST("wifi")
    Completable saveWifi(@Body WifiNetwork network);
}
