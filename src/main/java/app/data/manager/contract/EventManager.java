/*
 * Contract for the account's camera events. It covers adding and deleting them, fetching them per
 * camera, and exposing them as an observable list. It also keeps event types and camera names
 * alongside. CacheManager calls clear when the account's data is dropped.
 */
package app.data.manager.contract;

import com.norlenex.nubo.data.model.events.CameraEvent;

import app.events.EventType;

import io.reactivex.Observable;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface EventManager {

    List<String> getEventTypes();

    void deleteEvent(long eventId);

    Date getLatestDate();

    void clear();

    void addEvent(CameraEvent event);

    void setEventTypes(Map<String, EventType> map);

    void deleteEventsForCamera(long cameraId);

    CameraEvent getEvent(long eventId);

    void addEvents(List<CameraEvent> list);

    void fetchForCameras(List<Long> cameraIds);

    /**
     * Each emission is a whole list of events, not a single change.
     */
    Observable<List<CameraEvent>> getEventsObservable();

    void updateDownloadedEvents(List<CameraEvent> list);

    void setEventTypeNames(List<String> list);

    long getLatestTimestamp();

    Map<String, EventType> getEventTypeMap();

    void cleanRedundantEvents();

    void updateCameraName(long cameraId, String cameraName);

    boolean isFetchingFor(List<Long> cameraIds);

    void updateCameraNames();

    List<Integer> getPositions();
}
