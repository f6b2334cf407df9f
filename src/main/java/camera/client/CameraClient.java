/*
 * Talks to a camera's plug-and-play endpoint over plain HTTP at the given host and port through
 * Retrofit. Both calls are Completables from Retrofit's RxJava 2 adapter on the io scheduler, so
 * no request goes out until something subscribes and the network work stays off the caller's
 * thread.
 */
package camera.client;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * A plug-and-play camera on the local network: prepare readies it to be added, and addCamera
 * hands it its camera id and the cloud it connects to.
 */
public class CameraClient {

    interface PnpApi {
        @POST("pnp/prepare")
        Completable prepare();

        @PUT("pnp")
        Completable configure(@Body PnpConfig config);
    }

    /**
     * Request body for the PUT; the default Gson serializes its fields under their Java names:
     * cameraId, baseUrl and region.
     */
    static class PnpConfig {
        final long cameraId;
        final String baseUrl;
        final String region;

        PnpConfig(long cameraId, String baseUrl, String region) {
            this.cameraId = cameraId;
            this.baseUrl = baseUrl;
            this.region = region;
        }
    }

    private final PnpApi api;

    public CameraClient(String host, int port) {
        // Retrofit requires a base URL ending in a slash, so the relative paths pnp and
        // pnp/prepare resolve under it.
        String url = "http://" + host + ":" + port + "/";
        api = new Retrofit.Builder()
                .baseUrl(url)
                .client(CameraClientFactory.buildClient(url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PnpApi.class);
    }

    public Completable prepare() {
        return api.prepare();
    }

    public Completable addCamera(long cameraId, String baseUrl, String region) {
        return api.configure(new PnpConfig(cameraId, baseUrl, region));
    }
}
