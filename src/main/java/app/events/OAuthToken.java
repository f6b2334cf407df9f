/*
 * Holds an access token and an optional refresh token, mapped by Gson from the snake_case JSON
 * keys.
 */
package app.events;

import com.google.gson.annotations.SerializedName;

public class OAuthToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public OAuthToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * A null or empty access token counts as invalid; the refresh token plays no part.
     */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty();
    }
}
