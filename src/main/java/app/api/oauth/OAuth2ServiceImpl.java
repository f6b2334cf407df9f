/*
 * Passes each OAuth2Service call straight to a proxy that Retrofit builds from the same interface.
 * The returned Single or Completable is the proxy's own, unchanged.
 */
package app.api.oauth;

import app.events.OAuthToken;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.Retrofit;

public class OAuth2ServiceImpl implements OAuth2Service {

    /**
     * The generated client; this class adds no behaviour around it.
     */
    private final OAuth2Service api;

    public OAuth2ServiceImpl(Retrofit retrofit) {
        api = retrofit.create(OAuth2Service.class);
    }

    @Override
    public Single<OAuthToken> login(String email, String password) {
        return api.login(email, password);
    }

    @Override
    public Single<OAuthToken> refreshToken(String refreshToken) {
        return api.refreshToken(refreshToken);
    }

    @Override
    public Single<OAuthToken> requestTemporaryToken() {
        return api.requestTemporaryToken();
    }

    @Override
    public Completable unregisterDevice() {
        return api.unregisterDevice();
    }
}
