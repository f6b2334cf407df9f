/*
 * Wraps the cloud REST API, built with a bearer token, and exposes it through api().
 * pingWhenHotspotReady composes two steps: it waits until the phone has left the camera hotspot,
 * then pings the cloud with retries. It reports the outcome as true or false rather than as an
 * error.
 */
package cloud.prinono;

import modules.camera.mobile.cloud.link.api.CloudApi;
import modules.camera.mobile.hotspot.HotspotClient;
import modules.camera.mobile.network.RetrofitFactory;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Provides access to the cloud API.
 */

public class CloudLinkImpl implements CameraApiClient {

    /**
     * Public so callers can pass it as the read timeout. The constructor passes readTimeout to
     * RetrofitFactory as given.
     */
    public static final long TIMEOUT_SECONDS = 185;
    private static final String BEARER_PREFIX = "Bearer ";
    private static final int RETRY_COUNT = 30;
    private static final long RETRY_DELAY_MS = 1000;

    private final CloudApi apiService;

    public CloudLinkImpl(String userApiUrl,
                         String apiToken,
                         String contentType,
                         long readTimeout) {
        apiService = RetrofitFactory
                .build(userApiUrl, BEARER_PREFIX + apiToken, contentType, readTimeout)
                .create(CloudApi.class);
    }


    @Override
    public Single<Boolean> pingWhenHotspotReady(HotspotClient hotspotClient) {
        // After the wait, the ping is retried through RetryPolicy(30, 1000 ms). Any failure,
        // including exhausted retries, becomes false, so subscribers never see an error.
        return Completable
                .create(emitter -> {
                    // Polls every 100 ms on an io thread while the hotspot connection lasts; this
                    // wait has no upper bound.
                    while (hotspotClient.isConnectedToHotspot()) {
                        Thread.sleep(100);
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                })
                .andThen(apiService
                                 .ping()
                                 .retry(new RetryPolicy(RETRY_COUNT, RETRY_DELAY_MS))
                )
                .map(s -> true)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public CloudApi api() {
        return apiService;
    }
}
