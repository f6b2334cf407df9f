/*
 * Builds the Retrofit client for a camera's REST API so that every socket opens on the given
 * hotspot network. An OkHttp interceptor wraps each call: an IOException goes to the retry policy
 * with a running attempt count. The call repeats until it succeeds or the policy says stop, and
 * then the last exception is rethrown.
 */
package mobile.camera.sdk.nubocam.device.api;

import android.content.Context;
import android.net.Network;

import com.norlenex.nubo.application.M2Application;

import java.io.IOException;

import app.api.http.retrofit.RetrofitFactory;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import okhttp3.OkHttpClient;
import sdk.camera.impl.nubo.api.camera.rest.service.CameraServiceApi;

/**
 * Reaches the camera at its hotspot address through the hotspot's network; a request that cannot
 * reach it is tried again as the retry policy allows.
 */
public class MobileNetworkConnectorFactoryImpl implements MobileNetworkConnectorFactory {

    @Override
    public CameraServiceApi create(Context context, Network network, RetryPolicy retryPolicy) {
        OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(network.getSocketFactory())
                .addInterceptor(chain -> {
                    // attempt starts at 1 and grows by one for each failed try. With
                    // RetryPolicy(3, delay), attempts 1 to 3 sleep and retry, and the IOException
                    // at attempt 4 propagates, so there are four tries in all.
                    for (int attempt = 1; ; attempt++) {
                        try {
                            return chain.proceed(chain.request());
                        } catch (IOException e) {
                            if (!retryTest(retryPolicy, attempt, e)) {
                                throw e;
                            }
                        }
                    }
                })
                .build();
        // The hotspot address gets a trailing slash because Retrofit base URLs must end in '/' for
        // relative paths to resolve under them.
        return RetrofitFactory.newClient(M2Application.getHotspotDeviceUrl() + "/", client).create(CameraServiceApi.class);
    }

    /**
     * Any exception from the policy, such as an interrupted sleep, counts as no retry, so the
     * interceptor rethrows the original IOException.
     */
    private static boolean retryTest(RetryPolicy retryPolicy, int attempt, IOException e) {
        try {
            return retryPolicy.test(attempt, e);
        } catch (Exception interrupted) {
            return false;
        }
    }
}
