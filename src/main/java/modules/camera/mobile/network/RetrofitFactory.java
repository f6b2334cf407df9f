package modules.camera.mobile.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Retrofit for the SDK's cloud calls: each request carries the authorization header and the
 * content type, and may wait for an answer as long as the read timeout (seconds).
 */
public final class RetrofitFactory {

    private RetrofitFactory() {
    }

    public static Retrofit build(String url, String authorization, String contentType, long readTimeout) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .header("Accept", contentType)
                        .build()))
                .build();
        return app.api.http.retrofit.RetrofitFactory.newClient(url, client);
    }
}
