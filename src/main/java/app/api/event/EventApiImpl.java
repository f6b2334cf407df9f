/*
 * Hands each EventApi call to a Retrofit proxy of the same interface, made once in the
 * constructor, and returns its Single or Completable as it is.
 */
package app.api.event;

import com.norlenex.nubo.data.model.events.CameraEvent;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.Result;

public class EventApiImpl implements EventApi {

    private final EventApi api;

    public EventApiImpl(Retrofit retrofit) {
        api = retrofit.create(EventApi.class);
    }

    @Override
    public Single<Result<List<CameraEvent>>> getEvents(int limit, List<Long> cameraIds, String token) {
        // A null cameraIds list leaves the query out. A list adds one parameter per id, so [3, 7]
        // gives cameraIds=3&cameraIds=7.
        return api.getEvents(limit, cameraIds, token);
    }

    @Override
    public Single<Result<List<CameraEvent>>> getEventsSince(int limit, List<Long> cameraIds, String token, Date since) {
        return api.getEventsSince(limit, cameraIds, token, since);
    }

    @Override
    public Single<Result<List<CameraEvent>>> getEventsByLink(String link) {
        return api.getEventsByLink(link);
    }

    @Override
    public Single<CameraEvent> getEvent(long eventId) {
        return api.getEvent(eventId);
    }

    @Override
    public Completable deleteEvent(long eventId) {
        return api.deleteEvent(eventId);
    }

    @Override
    public Completable deleteCameraEvents(long cameraId) {
        return api.deleteCameraEvents(cameraId);
    }
}
