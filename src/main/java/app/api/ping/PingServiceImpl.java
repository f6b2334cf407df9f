/*
 * Forwards ping to a Retrofit proxy of PingService, built once in the constructor, and returns its
 * Single unchanged.
 */
package app.api.ping;

import io.reactivex.Single;

import retrofit2.Retrofit;

public class PingServiceImpl implements PingService {

    private final PingService api;

    public PingServiceImpl(Retrofit retrofit) {
        api = retrofit.create(PingService.class);
    }

    @Override
    public Single<String> ping() {
        return api.ping();
    }
}
