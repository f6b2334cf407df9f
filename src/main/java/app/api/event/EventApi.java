/*
 * Fetches camera events over REST, deletes one event or all of a camera's, and pages through the
 * results. A first page is limited in size and can start from a date, and later pages come from
 * the full link the server supplies. Page reads wrap the list in Result, so HTTP headers and
 * network errors reach the caller as values and the Single does not fail.
 */
package app.api.event;

import com.norlenex.nubo.data.model.events.CameraEvent;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import retrofit2.adapter.rxjava2.Result;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The events of cameras, newest first, a page at a time; the Link header leads to the next page.
 */
public interface EventApi {

    @GET("events")
    Single<Result<List<CameraEvent>>> getEvents(@Query("limit") int limit, @Query("cameraIds") List<Long> cameraIds,
                                                @Query("access_token") String token);

    @GET("events")
    Single<Result<List<CameraEvent>>> getEventsSince(@Query("limit") int limit, @Query("cameraIds") List<Long> cameraIds,
                                                     @Query("access_token") String token, @Query("since") Date since);

    @GET
    Single<Result<List<CameraEvent>>> getEventsByLink(@Url String link);

    @GET("events/{eventId}")
    Single<CameraEvent> getEvent(@Path("eventId") long eventId);

    @DELETE("events/{eventId}")
    Completable deleteEvent(@Path("eventId") long eventId);

    @DELETE("events")
    Completable deleteCameraEvents(@Query("cameraIds") long cameraId);
}
