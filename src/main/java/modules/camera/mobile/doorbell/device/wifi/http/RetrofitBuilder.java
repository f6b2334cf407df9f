/*
 * Creates a Retrofit for a device's base URL whose OkHttp client adds a Basic Authorization header
 * to every request.
 */
package modules.camera.mobile.doorbell.device.wifi.http;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Retrofit for a device's own API, signing in with its user name and password.
 */
public final class RetrofitBuilder {

    private RetrofitBuilder() {
    }

    public static Retrofit build(String url, String username, String password) {
        // String.valueOf turns a null user name or password into the text "null". The header is
        // encoded once here and reused on every request.
        String authorization = Credentials.basic(String.valueOf(username), String.valueOf(password));
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build()))
                .build();
        return app.api.http.retrofit.RetrofitFactory.newClient(url, client);
    }
}
