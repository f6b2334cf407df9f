package app.mobile.core.data.network.api.auth.session;

import android.util.Base64;

import com.norlenex.nubo.application.M2Application;

import app.api.http.auth.AuthType;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds the access token that user requests carry, or hands them the temporary token instead.
 * Device requests carry the app's client id.
 */
public final class AuthProvider {

    private static final String CLIENT_ID = "nubo-android";

    private static volatile String accessToken;

    private static volatile boolean temporary;

    private AuthProvider() {
    }

    public static void setAccessToken(String token) {
        accessToken = token;
        temporary = false;
    }

    public static void useTemporaryToken() {
        temporary = true;
    }

    public static String getAccessToken() {
        return temporary ? M2Application.getAccountManager().getTemporaryAccessToken() : accessToken;
    }

    public static Map<String, String> getHeaders(AuthType type) {
        if (type == AuthType.Device) {
            String credentials = Base64.encodeToString((CLIENT_ID + ":").getBytes(), Base64.NO_WRAP);
            return Collections.singletonMap("Authorization", "Basic " + credentials);
        }
        String token = getAccessToken();
        return token == null ? Collections.emptyMap() : Collections.singletonMap("Authorization", "Bearer " + token);
    }

    /**
     * The headers of the type as they stand when called, for connections made later.
     */
    public static Callable<Map<String, String>> forType(AuthType type) {
        return () -> getHeaders(type);
    }
}
