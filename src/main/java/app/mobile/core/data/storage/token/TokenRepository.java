/*
 * Reads, writes and removes the access and refresh tokens under two keys in the given
 * SharedPreferences.
 */
package app.mobile.core.data.storage.token;

import android.content.SharedPreferences;

import app.events.OAuthToken;

/**
 * Keeps the OAuth token across starts, so a saved session survives a restart.
 */
public class TokenRepository {

    private static final String ACCESS_TOKEN = "oauth_access_token";
    private static final String REFRESH_TOKEN = "oauth_refresh_token";

    private final SharedPreferences preferences;

    public TokenRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public OAuthToken getToken() {
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        // The access token alone decides presence. Without it the result is null even if a refresh
        // token is stored; with it, the refresh token may still be null.
        return accessToken == null ? null : new OAuthToken(accessToken, preferences.getString(REFRESH_TOKEN, null));
    }

    public void saveToken(OAuthToken token) {
        // The token must not be null. apply updates the in-memory preferences at once and writes
        // to disk in the background.
        preferences.edit()
                .putString(ACCESS_TOKEN, token.getAccessToken())
                .putString(REFRESH_TOKEN, token.getRefreshToken())
                .apply();
    }

    public void clear() {
        preferences.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).apply();
    }
}
