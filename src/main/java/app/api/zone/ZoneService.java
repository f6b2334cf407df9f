/*
 * Declares the zone requests: list an account's zones, create one from form fields, rename,
 * delete, and move cameras into a zone.
 */
package app.api.zone;

import com.norlenex.nubo.data.model.zone.Zone;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ZoneService {

    /**
     * accountId is boxed, and Retrofit rejects a null path value, so callers must pass a real id.
     */
    @GET("accounts/{accountId}/zones")
    Single<List<Zone>> getZones(@Path("accountId") Integer accountId);

    @FormUrlEncoded
    @POST("zones")
    Single<Zone> createZone(@Field("name") String name, @Field("email") String email, @Field("status") String status);

    @FormUrlEncoded
    @PUT("zones/{zoneId}")
    Single<String> renameZone(@Path("zoneId") long zoneId, @Field("name") String name);

    @DELETE("zones/{zoneId}")
    Single<Boolean> deleteZone(@Path("zoneId") long zoneId);

    /**
     * The camera id list is sent as the request body, encoded by the converter configured on
     * Retrofit.
     */
    @PUT("zones/{zoneId}/cameras")
    Single<Boolean> moveCameras(@Path("zoneId") long zoneId, @Body List<Long> cameraIds);
}
