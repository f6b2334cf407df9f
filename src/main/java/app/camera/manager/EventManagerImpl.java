/*
 * Holds camera events in an EventCache and republishes the whole cached list through a
 * BehaviorSubject after each change. Adds, deletes, renames and download updates each run as an Rx
 * pipeline that filters or maps events, writes the result into the cache, then calls
 * persistChanges. persistChanges reloads the list, rebuilds the day-start positions and emits the
 * list. camerasById is a snapshot of the camera repository, refreshed before validation and name
 * overrides, so events are checked against the cameras known at that moment. Every subscription
 * goes into one CompositeDisposable, which clear() disposes along with the cache, the snapshot and
 * the fetcher state.
 */
package app.camera.manager;

import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.DownloadProgress;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.log.Logger;
import app.data.cache.EventCache;
import camera.event.download.EventDownloader;
import app.events.fetch.BaseFetcher;
import app.events.fetch.EventFetcherImpl;
import app.data.manager.contract.EventManager;
import app.events.Camera;
import app.events.EventType;
import app.api.event.EventApi;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps events cache in memory and consumers can
 * subscribe for it via getEventsObservable()
 */
public class EventManagerImpl implements EventManager {

    private static final String TAG = "EventManagerImpl";

    /**
     * Events stamped more than 5000 ms ahead of the device clock are treated as invalid.
     */
    private static final long MAX_CLOCK_SKEW_MS = 5000L;

    private final EventCache eventCache;

    private final List<String> eventTypeNames = new ArrayList<>();

    private final Map<String, EventType> eventTypes = new HashMap<>();

    private final Subject<List<CameraEvent>> eventsSubject;

    private final BaseFetcher eventFetcher;

    private final CompositeDisposable disposables;

    /**
     * Indexes into the last emitted list at which a new day begins. populatePositions rebuilds it
     * under synchronization, and getPositions returns this same list object.
     */
    private final ArrayList<Integer> positions;

    /**
     * refreshCache replaces the whole array instead of updating it; clear() empties whichever
     * instance is current.
     */
    private LongSparseArray<Camera> camerasById;

    public EventManagerImpl(final EventApi api) {
        eventCache = new EventCache();
        camerasById = new LongSparseArray<>();
        positions = new ArrayList<>();
        // The BehaviorSubject replays its latest list to each new subscriber. Seeding it with an
        // empty list means a subscriber gets a value at once, even before any event arrives.
        eventsSubject = BehaviorSubject.create();
        disposables = new CompositeDisposable();
        eventFetcher = new EventFetcherImpl(api, this);

        eventsSubject.onNext(Collections.emptyList());
    }

    /**
     * Changes and returns the same instance, so when it is applied to cached events the cached
     * objects themselves get the new name.
     */
    public static CameraEvent withName(final String cameraName, final CameraEvent event) {
        event.setCameraName(cameraName);
        return event;
    }

    /**
     * Positions is rebuilt for the new list before subscribers get it.
     */
    private void reloadEvents() throws Exception {
        final List<CameraEvent> events = eventCache.getAll();
        populatePositions(events);
        eventsSubject.onNext(events);
    }

    /**
     * Records the index of the first non-null event of each day. For days [Mon, Mon, Tue, null,
     * Tue, Wed], index 1 matches Mon and is skipped, index 3 is null, and index 4 matches the Tue
     * at index 2, so the result is [0, 2, 5].
     */
    private synchronized void populatePositions(final List<CameraEvent> events) {
        positions.clear();
        try {
            for (int i = 0, size = events.size(); i < size; i++) {
                final CameraEvent event = events.get(i);
                if (event != null) {
                    if (positions.size() == 0) {
                        positions.add(i);
                    } else {
                        final Integer lastPositionInList = positions.get(positions.size() - 1);
                        final CameraEvent lastEvent = events.get(lastPositionInList);

                        if (lastEvent == null || !event.getDay().equals(lastEvent.getDay())) {
                            positions.add(i);
                        }
                    }
                }
            }
        } catch (final ArrayIndexOutOfBoundsException ex) {
            // An index error stops the rebuild and leaves the positions found so far. It is logged
            // and not rethrown, so the list is still emitted.
            Logger.exception(TAG, "populatePositionList()::Failed", ex);
        }
    }

    /**
     * fromAction defers the reload until subscription, so it runs on the scheduler of whichever
     * pipeline subscribes.
     */
    private Completable persistChanges() {
        return Completable.fromAction(this::reloadEvents);
    }

    private void refreshCache() {
        camerasById = M2Application.getCameraRepository().getCamerasById();
    }

    private boolean isEventInvalid(final CameraEvent event) {
        if (event == null) {
            return true;
        }
        if (event.isDeleted()) {
            return true;
        }
        // Example: a timestamp 6000 ms ahead gives 6000 > 5000 and is invalid; one exactly 5000 ms
        // ahead passes.
        if ((event.getTimestamp() - System.currentTimeMillis()) > MAX_CLOCK_SKEW_MS) {
            Logger.warn(TAG, "isEventInvalid(): Event timestamp(" + event.getTimestamp() +
                    ") is greater than now(" + System.currentTimeMillis() + ")");
            return true;
        }
        // The result depends on the snapshot, so callers refresh it first. An event for a camera
        // added after the last refresh is rejected.
        if (camerasById.get(event.getCameraId()) == null) {
            Logger.warn(TAG, "isEventInvalid(): Cache doesn't contain camera with ID = " + event.getCameraId());
            return true;
        }
        return false;
    }

    private boolean isEventValid(final CameraEvent event) throws Exception {
        return !isEventInvalid(event);
    }

    /**
     * Must only see events that passed isEventValid. It dereferences the camera lookup directly,
     * which returns null for an unknown camera.
     */
    private CameraEvent applyCache(final CameraEvent event) throws Exception {
        event.setCameraName(
                camerasById.get(event.getCameraId()).getName());
        event.setLocationName(camerasById.get(event.getCameraId()).getLocationName());
        return event;
    }

    private CompletableSource insertEvents(final List<CameraEvent> list) throws Exception {
        eventCache.putAll(list);
        return persistChanges();
    }

    @Override
    public List<String> getEventTypes() {
        return eventTypeNames;
    }

    @Override
    public void deleteEvent(final long eventId) {
        // An id that is not cached is ignored, and nothing is re-emitted.
        if (eventCache.contains(eventId)) {
            eventCache.remove(eventId);
            disposables.add(persistChanges()
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> Logger.debug(TAG, "deleteEvent()::Done"),
                            error -> Logger.exception(TAG, "deleteEvent()::Failed", error)));
        }
    }

    /**
     * Treats the first cached event as the latest, so the result depends on the order
     * EventCache.getAll returns. A null or empty list, or a null first entry, gives null.
     */
    @Override
    public Date getLatestDate() {
        final List<CameraEvent> events = eventCache.getAll();
        Date ts = null;
        if (events != null && !events.isEmpty()) {
            final CameraEvent event = events.get(0);
            if(event != null) {
                ts = event.getDate();
            }
        }
        return ts;
    }

    private CompletableSource removeEventIds(final List<Long> eventIds) throws Exception {
        eventCache.removeAll(eventIds);
        return persistChanges();
    }

    private boolean hasMissingCamera(final CameraEvent event) throws Exception {
        // indexOfKey returns a negative number when the id is absent from the snapshot.
        return (camerasById.indexOfKey(event.getCameraId()) < 0);
    }

    @Override
    public void clear() {
        // Disposing clears the pending pipelines but leaves the container usable. eventsSubject is
        // not reset, so subscribers keep the last list until the next change is emitted.
        eventCache.clear();
        camerasById.clear();
        eventFetcher.clear();
        disposables.clear();
    }

    @Override
    public void addEvent(@NonNull CameraEvent event) {
        addEvents(Collections.singletonList(event));
    }

    @Override
    public void setEventTypes(Map<String, EventType> map) {
        // A null or empty map is ignored and the previous types stay in place.
        if(map != null && !map.isEmpty()) {
            eventTypes.clear();
            eventTypes.putAll(map);
        }
    }

    @Override
    public void deleteEventsForCamera(final long cameraId) {
        // No subscribeOn is set, so the cache scan and the reload run on the caller's thread.
        disposables.add(Observable
                .fromIterable(eventCache.getAll())
                .filter(event -> event.getCameraId() == cameraId)
                .map(CameraEvent::getId)
                .toList()
                .flatMapCompletable(this::removeEventIdsForCamera)
                .subscribe(() -> Logger.debug(TAG, "deleteEventsForCamera()::Done"),
                        error -> Logger.exception(TAG, "deleteEventsForCamera()::Failed", error)));
    }

    @Override
    public CameraEvent getEvent(final long eventId) {
        return eventCache.get(eventId);
    }

    private CompletableSource removeEventIdsForCamera(final List<Long> eventIds) throws Exception {
        eventCache.removeAll(eventIds);
        return persistChanges();
    }

    @Override
    public void addEvents(@NonNull final List<CameraEvent> list) {
        // The snapshot must be current before the filter runs, because both isEventValid and
        // applyCache read it.
        refreshCache();

        // Invalid events are dropped with only a warning. If every event is invalid, toList still
        // passes an empty list, so the cache is unchanged but the current list is emitted again.
        disposables.add(Observable
                .fromIterable(list)
                .filter(this::isEventValid)
                .map(this::applyCache)
                .toList()
                .flatMapCompletable(this::insertEvents)
                .subscribe(() -> Logger.debug(TAG, "addEvents()::Done"),
                        error -> Logger.exception(TAG, "addEvents()::Failed", error)));
    }

    @Override
    public void fetchForCameras(final List<Long> cameraIds) {
        eventFetcher.fetch(cameraIds, M2Application.getUserRightsManager());
    }

    @Override
    public Observable<List<CameraEvent>> getEventsObservable() {
        return eventsSubject;
    }

    @Override
    public void updateDownloadedEvents(final List<CameraEvent> list) {
        // Updates only events that are already cached. The cached instance, not the incoming one,
        // is marked Completed and takes the incoming file path.
        disposables.add(Observable
                .fromIterable(list)
                .filter(this::isDownloaded)
                .map(this::markDownloaded)
                .toList()
                .flatMapCompletable(this::updateDownloaded)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Logger.debug(TAG, "updateDownloadedEvents()::Done"),
                        error -> Logger.exception(TAG, "updateDownloadedEvents()::Failed", error)));
    }

    private boolean isDownloaded(final CameraEvent event) throws Exception {
        return eventCache.contains(event.getId());
    }

    private CameraEvent markDownloaded(final CameraEvent event) throws Exception {
        final CameraEvent cachedEvent = eventCache.get(event.getId());
        cachedEvent.setDownloadProgress(new DownloadProgress(EventDownloader.DownloadState.Completed));
        cachedEvent.setFilePath(event.getFilePath());
        return cachedEvent;
    }

    @Override
    public void setEventTypeNames(final List<String> list) {
        // A null or empty list is ignored, keeping the previous names.
        if(list != null && !list.isEmpty()) {
            eventTypeNames.clear();
            eventTypeNames.addAll(list);
        }
    }

    private CompletableSource updateDownloaded(final List<CameraEvent> list) throws Exception {
        eventCache.putAll(list);
        return persistChanges();
    }

    @Override
    public long getLatestTimestamp() {
        final Date date = getLatestDate();
        // Returns 0 when there is no latest date, for example on an empty cache.
        return (null == date) ? 0 : date.getTime();
    }

    @Override
    public Map<String, EventType> getEventTypeMap() {
        return eventTypes;
    }

    @Override
    public void cleanRedundantEvents() {
        refreshCache();

        // Removes cached events whose camera is missing from the freshly refreshed snapshot.
        disposables.add(Observable
                .fromIterable(eventCache.getAll())
                .filter(this::hasMissingCamera)
                .map(CameraEvent::getId)
                .toList()
                .flatMapCompletable(this::removeEventIds)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Logger.debug(TAG, "cleanRedundantEvents()::Done"),
                        error -> Logger.exception(TAG, "cleanRedundantEvents()::Failed", error)));
    }

    private CompletableSource saveCameraNameUpdates(List<CameraEvent> events) throws Exception {
        eventCache.putAll(events);
        return persistChanges();
    }

    @Override
    public void updateCameraName(final long cameraId, final String cameraName) {
        disposables.add(Observable
                .fromIterable(eventCache.getAll())
                .filter(event -> event.getCameraId() == cameraId)
                .map(event -> withName(cameraName, event))
                .toList()
                .flatMapCompletable(this::updateEvents)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Logger.debug(TAG, "updateCameraName()::Done"),
                        error -> Logger.exception(TAG, "updateCameraName()::Failed", error)));
    }

    private CompletableSource updateEvents(final List<CameraEvent> list) throws Exception {
        eventCache.putAll(list);
        return persistChanges();
    }

    @Override
    public boolean isFetchingFor(final List<Long> cameraIds) {
        return eventFetcher.isFetching(cameraIds);
    }

    @Override
    public void updateCameraNames() {
        refreshCache();

        // Reapplies camera and location names from the fresh snapshot to every cached event, then
        // writes them all back.
        disposables.add(Observable
                .fromIterable(eventCache.getAll())
                .map(this::applyOverrides)
                .toList()
                .flatMapCompletable(this::saveCameraNameUpdates)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Logger.debug(TAG, "updateCameraNames()::Done"),
                        error -> Logger.exception(TAG, "updateCameraNames()::Failed", error)));
    }

    /**
     * An event whose camera is missing from the snapshot is left unchanged, and a null location
     * name keeps the event's existing location.
     */
    private CameraEvent applyOverrides(CameraEvent cameraEvent) throws Exception {
        final Camera camera = camerasById.get(cameraEvent.getCameraId());
        if (camera != null) {
            cameraEvent.setCameraName(camera.getName());
            if(camera.getLocationName() != null) {
                cameraEvent.setLocationName(camera.getLocationName());
            }
        }
        return cameraEvent;
    }

    @Override
    public List<Integer> getPositions() {
        // Returns the list object itself, which is cleared and refilled on every reload.
        return positions;
    }

}
