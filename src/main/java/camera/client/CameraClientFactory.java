/*
 * Builds OkHttp clients for one base URL, with 30-second connect, read and write timeouts and an
 * error interceptor. buildClient installs a hostname verifier tied to that URL, which calls
 * verifyHostname on each TLS handshake.
 */
package camera.client;

import sdk.util.ErrorHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class CameraClientFactory {

    private static void configureSsl(OkHttpClient.Builder builder, String url) {
        builder.hostnameVerifier((hostName, session) -> verifyHostname(hostName, session, url));
    }

    public static OkHttpClient buildClient(String url) {
        final OkHttpClient.Builder builder =
                new OkHttpClient
                        .Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS);
        configureSsl(builder, url);
        builder.addInterceptor(ErrorHelper.createErrorInterceptor());
        return builder.build();
    }

    private static boolean verifyHostname(String hostname, SSLSession session, String url) {
        try {
            return hostname.equals(new URL(url).getHost()) && OkHostnameVerifier.INSTANCE.verify(hostname, session);
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}
