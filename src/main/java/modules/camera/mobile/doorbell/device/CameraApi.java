/*
 * Contract for talking to a doorbell over its hotspot, with each call asynchronous through RxJava.
 */
package modules.camera.mobile.doorbell.device;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import modules.camera.mobile.doorbell.data.VisibleWifi;
import modules.camera.mobile.doorbell.data.WifiInfo;

/**
 * A doorbell's own API on its hotspot.
 */
public interface CameraApi {

    Single<List<WifiInfo>> fetchNetworkInterfaces();

    Single<List<VisibleWifi>> fetchWlanDevices();

    Single<String> fetchInfo();

    /**
     * Completable: it reports only success or an error, with no value.
     */
    Completable addNetwork(WifiNetwork wifiNetwork);
}
