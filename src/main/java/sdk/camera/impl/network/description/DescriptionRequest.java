/*
 * Builds a Retrofit DescriptionApi for one device address, with responses parsed as UPnP XML.
 * Every request gets the Accept header, plus a bearer token when one is given. Connecting and
 * reading each time out after five seconds.
 */
package sdk.camera.impl.network.description;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import sdk.camera.impl.network.description.model.DeviceDescription;

/**
 * Asks one address for its description, as XML; a token, when given, goes along as a bearer.
 */
public class DescriptionRequest implements DescriptionClient {

    private static final long TIMEOUT_SECONDS = 5;

    private final DescriptionApi api;

    public DescriptionRequest(String url, @Nullable String token, String contentType) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    okhttp3.Request.Builder request = chain.request().newBuilder().header("Accept", contentType);
                    // A null token means the request goes without any Authorization header.
                    if (token != null) {
                        request.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        api = new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // Only DeviceDescription responses get this converter. Returning null for
                        // any other type tells Retrofit this factory cannot convert it.
                        return type == DeviceDescription.class ? (Converter<ResponseBody, DeviceDescription>) DescriptionRequest::parse : null;
                    }
                })
                .build()
                .create(DescriptionApi.class);
    }

    private static DeviceDescription parse(ResponseBody body) throws IOException {
        try {
            return DeviceDescription.fromXml(body.byteStream());
        } finally {
            // Closed in finally so the response's connection is released even when parsing throws.
            body.close();
        }
    }

    @Override
    public DescriptionApi getApi() {
        return api;
    }
}
