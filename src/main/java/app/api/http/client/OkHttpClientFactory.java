/*
 * Builds OkHttp clients that use one timeout for connect, read and write. An interceptor adds the
 * auth headers for the given type to every request.
 */
package app.api.http.client;

import app.api.http.auth.AuthType;
import app.mobile.core.data.network.api.auth.session.AuthProvider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * HTTP clients whose requests carry the headers of their auth type.
 */
public final class OkHttpClientFactory {

    private OkHttpClientFactory() {
    }

    public static OkHttpClient newInstance(String baseUrl, AuthType authType, long timeoutMs, boolean logging) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // Headers are fetched again for each request, so values that change between
                    // calls apply to the next request without rebuilding the client. Calling
                    // header replaces any header of the same name that is already set.
                    for (Map.Entry<String, String> header : AuthProvider.getHeaders(authType).entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    return chain.proceed(request.build());
                })
                .build();
    }
}
