/*
 * Talks to the doorbell's CGI API at the application's hotspot device URL and turns its text
 * responses into lists of parsed records. The Retrofit service is created once in the constructor
 * with the given credentials, and every call uses it. The interface fetch and the add-network call
 * bridge enqueued Retrofit callbacks into Single and Completable emitters. The WLAN-device and
 * info calls use Singles from the service, run on the io scheduler and mapped from the response
 * body. Listing responses are cut into entries with ResponseParser.split and a key pattern, and
 * each entry is parsed.
 */
package camera.wifi;

import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.norlenex.nubo.application.M2Application;

import modules.camera.mobile.doorbell.data.ResponseParser;
import modules.camera.mobile.doorbell.data.WifiInfo;
import modules.camera.mobile.doorbell.data.VisibleWifi;
import modules.camera.mobile.doorbell.device.CameraApi;
import modules.camera.mobile.doorbell.device.wifi.http.RetrofitBuilder;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Uses a specified API to manage
 * network interfaces and ask for available WiFis.
 */

public class CameraWifiImpl implements CameraApi {

    /**
     * Matches keys such as netInterface[0]..., capturing the index digits and the rest of the
     * entry. Shared through netInterfacePattern().
     */
    private static final Pattern NETINTERFACE_PATTERN = Pattern.compile("netInterface\\[([0-9]+)](.*)");
    /**
     * Same shape for wlanDevice[n] keys in the WLAN device listing.
     */
    private static final Pattern WLAN_PATTERN = Pattern.compile("wlanDevice\\[([0-9]+)](.*)");

    private final CameraCgiApi cameraApi;

    /**
     * The credentials go to RetrofitBuilder once and apply to every request through cameraApi, so
     * other credentials need a new instance.
     */
    public CameraWifiImpl(String username, String password) {
        cameraApi = RetrofitBuilder
                .build(M2Application.getHotspotDeviceUrl(), username, password)
                .create(CameraCgiApi.class);
    }

    public static Pattern netInterfacePattern() {
        return NETINTERFACE_PATTERN;
    }


    /**
     * Runs when the Single is subscribed. The result is delivered from Retrofit's callback, not on
     * the subscriber's thread.
     */
    private void requestNetworkInterfaces(SingleEmitter<List<WifiInfo>> emitter) throws Exception {
        cameraApi
                .getNetworkInterfaces()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Every emitter call is guarded by isDisposed, so a callback that arrives
                        // after the subscriber disposed is dropped and does not reach RxJava's
                        // global error handler.
                        if (!emitter.isDisposed()) {
                            emitter.onError(t);
                        }
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // string() reads the whole body and can throw while reading; that
                        // IOException goes to the emitter.
                        try {
                            List<WifiInfo> result = new ArrayList<>();
                            // A null body ends in IllegalStateException. A body with no matching
                            // entries succeeds with an empty list.
                            if (response.body() != null) {
                                for (String infoString :
                                        ResponseParser.split(response.body().string(),
                                                         netInterfacePattern())
                                        ) {
                                    result.add(WifiInfo.parse(infoString));
                                }

                                if (!emitter.isDisposed()) {
                                    emitter.onSuccess(result);
                                }
                            } else if (!emitter.isDisposed()) {
                                emitter.onError(new IllegalStateException("Response is null"));
                            }
                        } catch (IOException e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                });
    }

    private void addNetworkRequest(final WifiNetwork wifiNetwork, CompletableEmitter emitter)
            throws Exception {
        cameraApi
                .addNetwork(wifiNetwork.getSsid(),
                         wifiNetwork.getPassword(),
                         wifiNetwork.getEncryption())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(t);
                        }
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any non-2xx status becomes an HttpException that carries the response,
                        // so callers can read its code.
                        if (response.isSuccessful()) {
                            if (!emitter.isDisposed()) {
                                emitter.onComplete();
                            }
                        } else if (!emitter.isDisposed()) {
                            emitter.onError(new HttpException(response));
                        }
                    }
                });
    }

    @Override
    public Single<List<WifiInfo>> fetchNetworkInterfaces() {
        // Deferred: no request is sent until subscription. Each subscription enqueues a new call,
        // which lets retry operators send it again.
        return Single.create(this::requestNetworkInterfaces);
    }

    @Override
    public Single<List<VisibleWifi>> fetchWlanDevices() {
        // The response body is read and split inside map, on the io scheduler.
        return cameraApi.getWlanDevices()
                                                     .subscribeOn(Schedulers.io())
                                                     .map(responseBody -> {
                                                         String resultString = responseBody.string();
                                                         List<VisibleWifi> result = new ArrayList<>();

                                                         for (String infoString :
                                                                 ResponseParser.split(resultString, WLAN_PATTERN)
                                                                 ) {
                                                             result.add(VisibleWifi.parse(infoString));
                                                         }

                                                         return result;
                                                     });
    }

    @Override
    public Single<String> fetchInfo() {
        // Returns the whole info body as text.
        return cameraApi
                .getInfo()
                .subscribeOn(Schedulers.io())
                .map(ResponseBody::string);
    }

    @Override
    public Completable addNetwork(WifiNetwork wifiNetwork) {
        // Each subscription sends a new add request with the network's ssid, password and
        // encryption.
        return Completable.create(emitter -> addNetworkRequest(wifiNetwork, emitter));
    }
}
