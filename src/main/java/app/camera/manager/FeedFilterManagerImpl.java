package app.camera.manager;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;

import app.camera.manager.CameraContract.CameraManager;
import app.camera.manager.api.FeedFilterManager;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.events.Camera;
import app.events.DetectionTypes.DetectionCapabilities;
import app.events.util.EventTypeHelper;

import app.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps per-zone feed filter selections in shared preferences. Selector 0 holds camera IDs and
 * selector 1 holds type IDs. Zone updates drop saved camera IDs that no longer belong to the zone.
 */
public class FeedFilterManagerImpl implements FeedFilterManager {
    /*-****************************-*/
    /*-             Fields         -*/
    /*-****************************-*/
    private static final String LOG_TAG = "FeedFilterManagerImpl";
    /**
     * Only the last zone list in a burst is processed: it must be followed by 500 ms without
     * another emission.
     */
    private static final long ZONE_DEBOUNCE_MILLIS = 500;
    private static final String FEED_FILTER_PREFIX = "FEED_FILTER_";

    /* Filter Types */
    private static final String PERSON_TYPE = Integer.toString(R.string.Person);
    /**
     * Type IDs are stored as the decimal string of a string resource ID. getFilterName parses them
     * back with Integer.parseInt to show the localized text.
     */
    private static final String OBJECT_TYPE = Integer.toString(R.string.Object);
    private static final String SOUND_TYPE = Integer.toString(R.string.Sound);
    private static final String VIDEO_MOTION_TYPE = Integer.toString(R.string.VideoMotion);
    private static final String INFRARED_TYPE = Integer.toString(R.string.Infrared);
    private static final String VIDEO_DOORBELL_TYPE = Integer.toString(R.string.VideoDoorbell);

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final SharedPreferences preferences;
    private final Object lock = new Object();
    private final CameraManager cameraManager;
    private final ZoneManager zoneManager;
    private final Resources resources;

    /**
     * Creates the feed filter manager.
     * @param prefs      shared preferences
     * @param cameraMan  camera manager
     * @param zoneMan    zone manager
     * @param resources  resources used to resolve filter names
     */
    public FeedFilterManagerImpl(SharedPreferences prefs, CameraManager cameraMan, ZoneManager zoneMan, Resources resources) {
        this.resources = resources;
        this.preferences = prefs;
        this.cameraManager = cameraMan;
        this.zoneManager = zoneMan;
    }

    /*-*****************************-*/
    /*-   Private Helper Methods   -*/
    /*-*****************************-*/

    /**
     * Add supported types for a specific camera.
     *
     * @param details types
     * @param output  category types
     */
    private void addSupportedTypes(DetectionCapabilities details, LinkedHashSet<String> output) {
        // The same output set is filled once per camera in getFilterValues. The lock keeps those
        // fills from interleaving.
        synchronized (lock) {
            if (details.hasVideoMotion()) {
                output.add(VIDEO_MOTION_TYPE);
            }

            if (details.hasSound()) {
                output.add(SOUND_TYPE);
            }

            if (details.hasInfrared()) {
                output.add(INFRARED_TYPE);
            }

            // Either detection or classification enables the type. The LinkedHashSet keeps
            // first-insertion order and drops repeats coming from other cameras.
            if (details.hasObjectDetection() || details.hasObjectClassification()) {
                output.add(OBJECT_TYPE);
            }

            if (details.hasPersonDetection() || details.hasPersonClassification()) {
                output.add(PERSON_TYPE);
            }

            /* Add event types */
            final M2Application app = M2Application.getInstance();
            // Event types come from the application, not the camera, so they are added again for
            // every camera. The set absorbs the repeats.
            for (final String event : EventTypeHelper.excludeDetectionEvents(app.getEventTypeRepository().getEventTypes())) {
                output.add(EventTypeHelper.getDisplayName(event));
            }

            // Move camera events to the end of the list
            EventTypeHelper.moveCameraEventsToEnd(output);
        }
    }

    /**
     * Get the key used to store individual key sets.
     * @param zoneId   the zone
     * @param which    the type of key
     * @return         a unique key
     */
    private String filterKey(final long zoneId, final int which) {
        // For example, zone 42 with selector 1 gives "FEED_FILTER_42_1".
        return FEED_FILTER_PREFIX + zoneId + "_" + which;
    }

    /**
     * Identify whether zone has filtered cameras.
     *
     * @param zone  the zone to evaluate
     * @return      <code>true</code> if zone contains filtered cameras
     *              <code>false</code> otherwise
     */
    private boolean hasFilteredCameras(final Zone zone) {
        final long zoneId = zone.getId();
        // Zones with no saved camera selection are skipped, so their empty filter is never
        // rewritten.
        return !getFilterIds(zoneId, 0).isEmpty();
    }

    /**
     * Collecting supported types.
     *
     * @param supportedTypes output list for collecting supported types
     * @param cameraDetails  used to generate supported types
     */
    private SingleSource<LinkedHashSet<String>> collectSupportedTypes(final LinkedHashSet<String> supportedTypes, final DetectionCapabilities cameraDetails) throws Exception {
        addSupportedTypes(cameraDetails, supportedTypes);
        return Single.just(supportedTypes);
    }

    /**
     * Update filtered cameras in a Zone.
     *
     * @param zone  the zone being updated
     * @param ids   the camera's IDs of the cameras in said zone
     */
    private CompletableSource pruneZoneCameras(final Zone zone, final List ids) throws Exception {
        // Prune out camera IDs that don't belong to this zone
        final long zoneId = zone.getId();
        final Set<String> filterIds = getFilterIds(zoneId, 0);
        // getFilterIds returns a fresh copy, so this removal never touches the stored set. Stored
        // IDs and the given IDs are both decimal strings.
        filterIds.removeAll(ids);

        // Overwrite previously saved camera set
        if (!filterIds.isEmpty()) {
            updateFilterCameras(zoneId, ids);
        }

        return Completable.complete();
    }

    /*-*****************************-*/
    /*-     Private API Methods    -*/
    /*-*****************************-*/

    /**
     * Observe zone update events.
     *
     * @return {@link Disposable} for the subscription
     */
    private Disposable subscribeToZoneUpdates() {
        // An error terminates this chain after logging. No further zone updates are pruned until
        // start() subscribes again.
        return zoneManager
                .observeZones()             // zone updates
                .debounce(ZONE_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS) // prevent multiple updates
				.flatMap(Observable::fromIterable)
				//Only need to verify if array update required for zones which have sub-selected cameras.
				.filter(this::hasFilteredCameras)
				.flatMapCompletable(this::syncZoneCameras)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Logger.info(LOG_TAG, "subscribeToZoneUpdates()::Success"), (throwable) -> Logger.error(LOG_TAG, "subscribeToZoneUpdates()::Failed: " + throwable.getMessage()));
    }

    /**
     * Drop filtered cameras that no longer belong to the zone.
     *
     * @param zone  the updated zone
     * @return      a completable that finishes once the filter is updated
     */
    private Completable syncZoneCameras(final Zone zone) {
        // Camera IDs become decimal strings to match the stored string sets.
        return Observable.fromIterable(zone.getCameraIds())
                .map(cameraId -> Long.toString(cameraId))
                .toList()
                .flatMapCompletable(ids -> pruneZoneCameras(zone, ids));
    }

    /**
     * Update feed filter list per zone ID.
     *
     * @param zoneId      the zone being updated
     * @param zoneCameras list of camera IDs belonging to this zone
     */
    private void updateFilterCameras(final long zoneId, final List<String> zoneCameras) {
        /* Filter out camera IDs that shouldn't be in the set for this zone */
        final int which = 0;
        // Keeps only saved IDs still in the zone. If zoneCameras is empty, an empty set is saved.
        final Set<String> ids = getFilterIds(zoneId, which);
        final Set<String> filtered = new HashSet<>();
        for (final String id : ids) {
            if (zoneCameras.contains(id)) {
                filtered.add(id);
            }
        }

        /* Save the appropriate camera IDs */
        Logger.info(LOG_TAG, "updateFeedFilterCamerasPerZoneId()::" + zoneId + "::" + ids.size() + " -> " + filtered.size());
        saveSelectedFilters(zoneId, which, filtered);
    }

	/*-*****************************-*/
    /*-      Public API Methods    -*/
    /*-*****************************-*/

    @Override
    public Set<String> getFilterIds(final long zoneId, final int which) {
        final Set<String> empty = Collections.emptySet();
        final String key = filterKey(zoneId, which);
        // Returns a copy, so callers can modify it without touching the instance held by shared
        // preferences.
        return new HashSet<>(preferences.getStringSet(key, empty));
    }

    @Override
    public List<String> getFilterValues(final long zoneId, final int which) {
        switch (which) {
            case 0: {
                // Blocks the calling thread until the zone's cameras are mapped.
                return Observable.fromIterable(cameraManager.getZoneCameras(zoneId))
                        .map(Camera::getId)
                        .map(cameraId -> Long.toString(cameraId))
                        .toList()
                        .blockingGet();
            }
            case 1: {
                /* Get supported list of event types from the zone's cameras */
                final LinkedHashSet<String> supportedTypes = new LinkedHashSet<>();
                // Builds the union of supported types over the zone's cameras, in first-seen
                // order. With no cameras, last() yields the empty default. Any capability error
                // returns an empty list instead.
                return Observable.fromIterable(cameraManager.getZoneCameras(zoneId))
                        .flatMapSingle(camera -> M2Application.getCapabilityRepository().getDetectionCapabilities(camera.getId()))
                        .flatMapSingle(capabilities -> collectSupportedTypes(supportedTypes, capabilities))
                        .last(new LinkedHashSet<>())
                        .map(ArrayList::new)
                        .onErrorReturnItem(new ArrayList<>())
                        .blockingGet();
            }
            default: {
                // Unknown selectors have no values.
                return Collections.emptyList();
            }
        }
    }

    @Override
    public void release() {
        // After dispose(), anything added by a later start() is disposed at once. stop() uses
        // clear(), so start() can subscribe again.
        disposables.dispose();
    }

    @Override
    public void start() {
        disposables.add(subscribeToZoneUpdates());
    }

    @Override
    public void stop() {
        disposables.clear();
    }

    @Override
    public void saveSelectedFilters(final long zoneId, final int which, final Set<String> ids) {
        final String key = filterKey(zoneId, which);
        // Stores a copy of the set. apply() writes to disk asynchronously.
        preferences.edit().putStringSet(key, new HashSet<>(ids)).apply();
    }

    @Override
    public String getFilterLabel(final int which, final String id) {
        /* Convert ID to readable string */
        switch (which) {
            case 0: {
                // id must parse as an int, otherwise parseInt throws. Case 1 falls back to the raw
                // ID instead.
                return cameraManager.getCameraNameById(Integer.parseInt(id));
            }
            case 1: {
                try {
                    // Non-numeric IDs and unknown resource IDs both return the raw ID.
                    return resources.getString(Integer.parseInt(id));
                } catch (Exception e) {
                    return id;
                }
            }
            default: {
                // Unknown selectors have no name.
                return null;
            }
        }
    }
}
