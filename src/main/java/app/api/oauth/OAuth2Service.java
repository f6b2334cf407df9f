/*
 * Declares three grant types on the token endpoint, plus removal of the current device, as
 * Retrofit calls. Each token request emits the parsed OAuthToken, and the removal only completes.
 */
package app.api.oauth;

import app.events.OAuthToken;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Token requests and the device registration, both with the app's device credentials.
 */
public interface OAuth2Service {

    /**
     * The credentials go as form fields, and the grant type rides in the query string.
     */
    @FormUrlEncoded
    @POST("oauth/token?grant_type=password")
    Single<OAuthToken> login(@Field("username") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("oauth/token?grant_type=refresh_token")
    Single<OAuthToken> refreshToken(@Field("refresh_token") String refreshToken);

    @POST("oauth/token?grant_type=client_credentials")
    Single<OAuthToken> requestTemporaryToken();

    @DELETE("devices/current")
    Completable unregisterDevice();
}
