/*
 * Builds a Retrofit on a given OkHttp client. Its RxJava2 calls are subscribed on the io scheduler
 * and its bodies are converted with Gson.
 */
package app.api.http.retrofit;

import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitFactory {

    private RetrofitFactory() {
    }

    /**
     * Calls run on the io scheduler and answer in JSON.
     */
    public static Retrofit newClient(String baseUrl, OkHttpClient client) {
        // The base URL must end in a slash, or Retrofit's builder throws IllegalArgumentException.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
