/*
 * Lists the cloud's event type names, or their details in the requested language.
 */
package app.api.event;

import app.events.EventType;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface EventTypeService {

    @GET("eventTypes/details")
    Single<List<EventType>> getEventTypeDetails(@Query("language") String language);

    @GET("eventTypes")
    Single<List<String>> getEventTypes();
}
