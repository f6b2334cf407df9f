package camera.client;

import modules.camera.mobile.network.ErrorHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class CameraClientFactory {

    private static void configureSsl(OkHttpClient.Builder builder, String url) {
        builder.hostnameVerifier((hostName, session) -> verifyHostname(hostName, session, url));
    }

    public static OkHttpClient buildClient(String url) {
        final OkHttpClient.Builder builder =
                new OkHttpClient
                        .Builder()
                        .i(30, TimeUnit.SECONDS)
                        .J(30, TimeUnit.SECONDS)
                        .C(30, TimeUnit.SECONDS);
        configureSsl(builder, url);
        builder.a(ErrorHelper.createErrorInterceptor());
        return builder.d();
    }

    private static boolean verifyHostname(String hostname, SSLSession sslSocket, String url) {
        try {
            return hostname.equals(new URL(url).getHost());
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}
