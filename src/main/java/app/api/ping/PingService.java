/*
 * Declares one GET of the ping path, with its body read as a String.
 */
package app.api.ping;

import io.reactivex.Single;

import retrofit2.http.GET;

public interface PingService {

    @GET("ping")
    Single<String> ping();
}
