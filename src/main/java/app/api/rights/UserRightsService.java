/*
 * Declares a single GET that reads the current user's rights configuration.
 */
package app.api.rights;

import app.data.model.rights.UserRightsConfiguration;

import io.reactivex.Single;

import retrofit2.http.GET;

public interface UserRightsService {

    @GET("users/me/rights")
    Single<UserRightsConfiguration> getUserRights();
}
