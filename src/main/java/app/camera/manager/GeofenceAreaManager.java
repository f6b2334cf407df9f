/*
 * Keeps circular geofences registered with the platform geofencing client in step with two local
 * stores: one row per zone describing its area (request id, centre, radius, transitions) and one
 * row per camera holding its away mode, home mode, notification and enabled flags plus its zone.
 * Public methods return RxJava sources that do their database work on the io scheduler.
 * Geofencing-client callbacks are delivered on a single-thread executor that start() creates, so
 * start() must run before areas are registered or removed. While started, a debounced zone stream
 * adds or deletes camera rows so that each zone with an area matches its current camera list.
 * stop() cancels that work and allows a later start(); release() closes both databases and
 * disposes everything for good.
 */
package app.camera.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.geofence.area.RegisteredAreaDatabase;
import com.norlenex.nubo.data.geofence.mode.CameraAreaModeDatabase;
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.feature.geofencing.service.GeofenceTransitionsIntentService;

import app.device.MapUtils;
import app.events.Camera;
import app.camera.geofence.area.GeofenceArea;
import app.camera.geofence.mode.CameraAreaMode;
import app.camera.manager.geofence.GeofenceManager;
import app.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class GeofenceAreaManager implements GeofenceManager {

    private static final String LOG_TAG = "GeofenceAreaManager";

    /**
     * Quiet period for the zone stream: a burst of zone-list emissions arriving less than 500 ms
     * apart is reduced to the last one before camera rows are synced.
     */
    private static final long DEBOUNCE_MILLIS = 500L;

    private static final int TRANSITION_ENTER = Geofence.GEOFENCE_TRANSITION_ENTER;
    private static final int TRANSITION_EXIT = Geofence.GEOFENCE_TRANSITION_EXIT;
    /**
     * Bitmask holding both transitions; every geofence built here and every area row inserted here
     * uses this value.
     */
    private static final int TRANSITION_ENTER_OR_EXIT = TRANSITION_ENTER | TRANSITION_EXIT;

    private static final int LOITERING_DELAY_MS = 30_000;
    /**
     * Request code of the one PendingIntent that every addGeofences call passes.
     */
    private static final int REQUEST_CODE_SEED = 631_631;

    private final Context context;
    private final RegisteredAreaDatabase registeredAreaDatabase;
    private final CameraAreaModeDatabase cameraAreaModeDatabase;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final GeofencingClient geofencingClient;

    /**
     * Created in start() and shut down in stop() and release(); every geofencing-client completion
     * listener runs on it, so client results are handled one at a time in the order they are
     * delivered.
     */
    private ExecutorService executor;

    /**
     * Only obtains the geofencing client and the two database instances; no background work begins
     * until start().
     */
    public GeofenceAreaManager(final Context context) {
        this.context = context;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.registeredAreaDatabase = RegisteredAreaDatabase.getInstance(context);
        this.cameraAreaModeDatabase = CameraAreaModeDatabase.getInstance(context);
    }

    @Override
    public Single<GeofenceArea> getAreaById(final String requestId) {
        // Emits the stored area whose request id matches, or fails with IOException when no row
        // has that id.
        return Single.<GeofenceArea>create(emitter -> findAreaById(requestId, emitter))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<GeofenceArea> getGeofenceArea(final long zoneId) {
        return Single.<GeofenceArea>create(emitter -> findAreaByZoneId(zoneId, emitter))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<List<CameraAreaMode>> getZoneCameraModes(final long zoneId) {
        // Any error from the query becomes an empty list, so a caller cannot tell a failed read
        // from a zone that has no camera rows.
        return cameraAreaModeDatabase.dao().observeByZoneId(zoneId)
                .onErrorReturnItem(Collections.emptyList())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable setNotificationsEnabled(final long cameraId, final boolean enabled) {
        // Reads the camera's row, sets the flag and writes the row back, all on the io scheduler;
        // if the read fails, nothing is written and the Completable fails.
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .flatMapCompletable(cameraAreaMode -> createNotificationsUpdate(enabled, cameraAreaMode))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable setAwayMode(final long cameraId, final Camera.ArmMode newMode) {
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .flatMapCompletable(cameraAreaMode -> createAwayModeUpdate(newMode, cameraAreaMode))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable setHomeMode(final long cameraId, final Camera.ArmMode newMode) {
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .flatMapCompletable(cameraAreaMode -> createHomeModeUpdate(newMode, cameraAreaMode))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Camera.ArmMode> getAwayMode(final long cameraId) {
        // The stored away mode is an ordinal of Camera.ArmMode; a value outside the enum's range
        // throws inside map, and that or any read error is logged and replaced by Private.
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .map(cameraAreaMode -> Camera.ArmMode.values()[cameraAreaMode.getAwayMode()])
                .onErrorReturn(t -> {
                    Logger.error(LOG_TAG, "getAwayMode()::Failed(" + cameraId + "): " + t.getMessage());
                    return Camera.ArmMode.Private;
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Camera.ArmMode> getHomeMode(final long cameraId) {
        // Same lookup and fallback as getAwayMode, using the stored home-mode ordinal instead.
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .map(cameraAreaMode -> Camera.ArmMode.values()[cameraAreaMode.getHomeMode()])
                .onErrorReturn(t -> {
                    Logger.error(LOG_TAG, "getHomeMode()::Failed(" + cameraId + "): " + t.getMessage());
                    return Camera.ArmMode.Private;
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> isNotificationsEnabled(final long cameraId) {
        // Read errors are logged and reported as notifications disabled.
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .map(CameraAreaMode::isNotificationsEnabled)
                .onErrorReturn(t -> {
                    Logger.error(LOG_TAG, "isNotificationsEnabled()::Failed(" + cameraId + "): " + t.getMessage());
                    return false;
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable setGeofencingEnabled(final long cameraId, final boolean enabled) {
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .flatMapCompletable(cameraAreaMode -> createGeofenceEnabledUpdate(enabled, cameraAreaMode))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> isGeofencingEnabled(final long cameraId) {
        // Read errors are logged and reported as geofencing disabled.
        return cameraAreaModeDatabase.dao().observeByCameraId(cameraId)
                .map(CameraAreaMode::isEnabled)
                .onErrorReturn(t -> {
                    Logger.error(LOG_TAG, "isGeofenceEnabled()::Failed(" + cameraId + "): " + t.getMessage());
                    return false;
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<String> registerArea(final long zoneId, final LatLng latLng, final float radius) {
        // Nothing runs when this Single is built; andThen subscribes to it only after the zone's
        // camera rows have been checked, so the geofence is added second.
        final Single<String> registerCreateSingle = Single.create(emitter -> registerAreaForZone(zoneId, latLng, radius, emitter));

        // If the zone has no camera rows yet, a default row is inserted for each of its cameras
        // first; should any of those cameras already have a row, that insertion fails with
        // IOException and the area is never registered.
        return cameraAreaModeDatabase.dao()
                .observeByZoneId(zoneId)
                .flatMapCompletable(list -> ensureZoneAreasRegistered(zoneId, list))
                .andThen(registerCreateSingle)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable unregisterArea(final String requestId) {
        // Fails with IOException when no row has this request id; otherwise the client removes the
        // geofence and the row is deleted on success.
        return Completable.create(emitter -> removeArea(requestId, emitter))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable registerAllZoneAreas() {
        // Re-adds every stored area in a single request with the shared PendingIntent; there is no
        // subscribeOn here, so the table read starts on the subscriber's thread.
        return registeredAreaDatabase.dao().observeAll()
                .flatMap(this::toGeofences)
                .flatMapCompletable(this::registerGeofences);
    }

    @Override
    public void start() {
        // A new executor on each start, because stop() shuts down the previous one and a shut-down
        // executor cannot run more tasks.
        executor = Executors.newSingleThreadExecutor();
        disposables.add(subscribeToZoneUpdates());
    }

    @Override
    public void stop() {
        if (executor != null) {
            executor.shutdown();
        }

        // clear() disposes the current subscriptions but leaves the container usable, so a later
        // start() can add new ones.
        disposables.clear();
    }

    @Override
    public void onCamerasMovedToZone(final List<Long> cameraIds, final long newZoneId) {
        // Each camera gets its own io subscription, so moves run independently and in no fixed
        // order; a failure for one camera is logged and does not stop the others.
        for (final Long cameraId : cameraIds) {
            disposables.add(Completable.fromRunnable(() -> onCameraMovedToZone(cameraId, newZoneId))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            () -> Logger.debug(LOG_TAG, "onCameraMovedToAnotherZone()::Success"),
                            t -> Logger.error(LOG_TAG, "onCameraMovedToAnotherZone()::Failed: " + t.getMessage())
                    ));
        }
    }

    @Override
    public void release() {
        if (registeredAreaDatabase.isOpen()) {
            registeredAreaDatabase.close();
        }

        if (cameraAreaModeDatabase.isOpen()) {
            cameraAreaModeDatabase.close();
        }

        if (executor != null) {
            executor.shutdown();
        }

        // Unlike clear() in stop(), dispose() leaves the container disposed, so anything added to
        // it afterwards is disposed at once.
        disposables.dispose();
    }

    private void onCameraMovedToZone(final Long cameraId, final long newZoneId) {
        moveCameraAreaMode(cameraId, newZoneId);
    }

    /**
     * Reuses the zone's stored request id when one exists, so adding the geofence replaces the
     * zone's previous geofence instead of adding a second one; a new zone gets an id from
     * generateRequestId. The row is saved and the emitter finished only when the client reports
     * back on the executor.
     */
    private void registerAreaForZone(final long zoneId,
                                     final LatLng latLng,
                                     final float radius,
                                     final SingleEmitter<String> emitter) throws Exception {

        // Check if such Area already exists
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByZoneId(zoneId);

        // Use existing Request ID if we can
        final String reqId = (existingArea != null) ? existingArea.getRequestId() : generateRequestId(zoneId);

        // Register a Geofence with the Geofencing Service
        final Geofence geofence = buildGeofence(reqId, latLng, radius, TRANSITION_ENTER_OR_EXIT);
        final List<Geofence> geofences = Collections.singletonList(geofence);
        final GeofencingRequest geofencingRequest = buildGeofencingRequest(geofences);
        geofencingClient.addGeofences(geofencingRequest, createPendingIntent())
                .addOnCompleteListener(executor, task -> onAreaRegistered(reqId, zoneId, latLng, radius, emitter, task));
    }

    /**
     * Rows are inserted only when the list is empty; a zone that already has at least one camera
     * row is left as it is, even if some of its cameras have none.
     */
    private CompletableSource ensureZoneAreasRegistered(final long zoneId, final List<CameraAreaMode> list) throws Exception {
        if (list.isEmpty()) {
            return registerZoneCameras(zoneId);
        }

        return Completable.complete();
    }

    private Completable registerZoneCameras(final long zoneId) {
        // The zone's cameras are fetched from the application when this is subscribed; each camera
        // then gets a default row, and any single insertion failure fails the whole Completable.
        return Single.<List<Camera>>create(emitter -> emitter.onSuccess(M2Application.getInstance().getCamerasByZoneId(zoneId)))
                .toObservable()
                .flatMapIterable(CameraListMapper.INSTANCE)
                .flatMapCompletable(camera -> registerCameraGeofence(zoneId, (Camera) camera));
    }

    /**
     * The zone's camera list as flatMapIterable takes it (through CameraListMapper).
     */
    static Iterable<Camera> toIterable(final List<Camera> cameras) {
        return cameras;
    }

    private CompletableSource registerCameraGeofence(final long zoneId, final Camera camera) throws Exception {
        return insertCameraAreaModeAsync(camera.getId(), zoneId);
    }

    private Completable insertCameraAreaModeAsync(final long cameraId, final long zoneId) {
        return Completable.create(emitter -> insertCameraAreaMode(cameraId, zoneId, emitter))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Refuses a camera that already has a row, whatever zone it belongs to, so this path never
     * gives a camera a second row; otherwise it inserts Private for both modes with notifications
     * and geofencing off.
     */
    private void insertCameraAreaMode(final long cameraId, final long zoneId, final CompletableEmitter emitter) throws Exception {
        final CameraAreaMode existingEntry = cameraAreaModeDatabase.dao().findByCameraId(cameraId);
        if (existingEntry != null) {
            if (!emitter.isDisposed()) {
                emitter.onError(new IOException("There is already a registered mode with Camera ID=" + cameraId));
            }

            return;
        }

        // Default mode
        Camera.ArmMode armMode = Camera.ArmMode.Private;

        final boolean notificationsEnabled = false;
        final boolean geofenceEnabled = false;

        // Modes are stored as ordinals, so reordering the constants of Camera.ArmMode would change
        // what every stored value means.
        final int awayModeValue = armMode.ordinal();
        final int homeModeValue = armMode.ordinal();

        final CameraAreaMode cameraAreaMode = new CameraAreaMode(cameraId, awayModeValue, homeModeValue, notificationsEnabled, geofenceEnabled, zoneId);
        cameraAreaModeDatabase.dao().insert(cameraAreaMode);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    /**
     * If the target zone has no stored area, the camera's row is deleted rather than moved.
     * Otherwise an existing row keeps its notification and enabled flags while both modes reset to
     * Private, and a missing row is created with both flags off.
     */
    private void moveCameraAreaMode(final long cameraId, final long newZoneId) {
        // Check if new zone has Area set
        final GeofenceArea geofenceArea = registeredAreaDatabase.dao().findByZoneId(newZoneId);
        if (geofenceArea == null) {
            // Reset CameraAreaMode
            cameraAreaModeDatabase.dao().deleteByCameraId(cameraId);
            Logger.warn(LOG_TAG, "moveCameraAreaMode()::New zone has no Area set");
            return;
        }

        final CameraAreaMode cameraAreaMode = cameraAreaModeDatabase.dao().findByCameraId(cameraId);
        if (cameraAreaMode != null) {
            cameraAreaMode.setAwayMode(Camera.ArmMode.Private.ordinal());
            cameraAreaMode.setHomeMode(Camera.ArmMode.Private.ordinal());
            cameraAreaMode.setZoneId(newZoneId);

            // Update existing
            Logger.debug(LOG_TAG, "moveCameraAreaMode()::Update DB: " + cameraAreaMode);
            cameraAreaModeDatabase.dao().update(cameraAreaMode);
        } else {
            final CameraAreaMode newCameraAreaMode = new CameraAreaMode(cameraId,
                    Camera.ArmMode.Private.ordinal(),
                    Camera.ArmMode.Private.ordinal(),
                    false,
                    false,
                    newZoneId);

            // Insert new
            Logger.debug(LOG_TAG, "moveCameraAreaMode()::Insert into DB: " + newCameraAreaMode);
            cameraAreaModeDatabase.dao().insert(newCameraAreaMode);
        }
    }

    /**
     * The passed request id is used only for an insert; an existing row keeps its own id, which
     * matches because registerAreaForZone reuses the stored id for that zone.
     */
    private void saveArea(final String requestId, final long zoneId, final LatLng latLng, final float radius) {
        // Check if such Area already exists
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByZoneId(zoneId);
        if (existingArea != null) {
            // Update existing
            existingArea.setLatitude(latLng.latitude);
            existingArea.setLongitude(latLng.longitude);
            existingArea.setRadius(radius);
            registeredAreaDatabase.dao().update(existingArea);
        } else {
            // Insert new
            final GeofenceArea geofenceArea = new GeofenceArea(requestId, latLng.latitude, latLng.longitude, radius, TRANSITION_ENTER_OR_EXIT, zoneId);
            registeredAreaDatabase.dao().insert(geofenceArea);
        }
    }

    private void removeArea(final String requestId, final CompletableEmitter emitter) throws Exception {
        // Check if Area exists
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByRequestId(requestId);
        if (existingArea == null) {
            if (!emitter.isDisposed()) {
                emitter.onError(new IOException("No Area registered with ID=" + requestId));
            }

            return;
        }

        // The row is deleted only after the client confirms the removal, so a failed removal
        // leaves the row in place for another attempt.
        geofencingClient.removeGeofences(Collections.singletonList(requestId))
                .addOnCompleteListener(executor, task -> onAreaRemoved(existingArea, emitter, task));
    }

    private void onAreaRegistered(final String requestId,
                                  final long zoneId,
                                  final LatLng latLng,
                                  final float radius,
                                  final SingleEmitter<String> emitter,
                                  final Task<Void> task) {
        // The area is saved only when the client accepted the geofence; the emitter is finished
        // from the task either way, so a failed registration leaves the table unchanged.
        if (task.isSuccessful()) {
            saveArea(requestId, zoneId, latLng, radius);
        }

        MapUtils.completeSingleFromTask(emitter, requestId, task, "Failed to register Area");
    }

    private void onAreaRemoved(final GeofenceArea existingArea,
                               final CompletableEmitter emitter,
                               final Task<Void> task) {
        if (task.isSuccessful()) {
            registeredAreaDatabase.dao().delete(existingArea);
        }

        MapUtils.completeFromTask(emitter, task, "Failed to remove Area");
    }

    @NonNull
    private String generateRequestId(final long zoneId) {
        // Zone 42 at 123456 ms gives "42::123456"; Locale.US keeps the digits in ASCII whatever
        // the device locale is.
        return String.format(Locale.US, "%d::%d", zoneId, System.currentTimeMillis());
    }

    @NonNull
    private GeofencingRequest buildGeofencingRequest(final List<Geofence> newAreas) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER the client reports an enter transition straight away when the
        // device is already inside a newly added area.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(newAreas);
        return builder.build();
    }

    @NonNull
    private Geofence buildGeofence(final String requestId, final LatLng latLng, final float radius, final int transitionType) {
        // NEVER_EXPIRE keeps each geofence registered until it is removed through the client.
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .build();
    }

    @NonNull
    private PendingIntent createPendingIntent() {
        final Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Every call gets the same PendingIntent, so the app stays within the geofencing service's
        // limit on distinct PendingIntents however many areas it registers.
        return PendingIntent.getService(context, REQUEST_CODE_SEED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Disposable subscribeToZoneUpdates() {
        // Each debounced zone list is split into single zones, zones without a stored area are
        // dropped, and each remaining zone's camera rows are synced. An error anywhere ends the
        // subscription after it is logged, and it is not resubscribed until the next start().
        return M2Application.getRepository()
                .observeZones()
                .debounce(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
                .flatMap(Observable::fromIterable)
                .filter(this::hasRegisteredArea)
                .flatMapCompletable(this::updateZoneCameras)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Logger.debug(LOG_TAG, "subscribeToZoneUpdates()::Success"),
                        t -> Logger.error(LOG_TAG, "subscribeToZoneUpdates()::Failed: " + t.getMessage())
                );
    }

    private Completable updateZoneCameras(final Zone zone) {
        // Reads the zone's persisted camera rows, then reconciles them against the zone's current
        // camera ids.
        return cameraAreaModeDatabase.dao().observeByZoneId(zone.getId())
                .flatMapCompletable(list -> updateZoneCameraModes(zone, list))
                .subscribeOn(Schedulers.io());
    }

    private CompletableSource updateZoneCameraModes(final Zone zone, final List<CameraAreaMode> persistedList) throws Exception {
        return Completable.create(emitter -> syncZoneCameraModes(zone, persistedList, emitter));
    }

    private void syncZoneCameraModes(final Zone zone, final List<CameraAreaMode> persistedList, final CompletableEmitter emitter) throws Exception {
        // Set difference in both directions: zone cameras {1, 2, 3} against rows for {2, 3, 4}
        // gives added {1} and removed {4}, while cameras 2 and 3 keep their rows untouched.
        final Set<Long> zoneCameras = new HashSet<>(zone.getCameraIds());
        // blockingGet does not wait on any I/O here, because the source is the list already read
        // from the database.
        final Set<Long> entriesCameras = new HashSet<>(Observable.fromIterable(persistedList)
                .map(CameraAreaMode::getCameraId)
                .toList()
                .blockingGet()
        );
        final Set<Long> addedCameras = new HashSet<>(zoneCameras);
        final Set<Long> removedCameras = new HashSet<>(entriesCameras);
        addedCameras.removeAll(entriesCameras);
        removedCameras.removeAll(zoneCameras);

        // Added cameras go through moveCameraAreaMode, which updates or inserts their row with
        // both modes reset to Private.
        for (Long addedCameraId : addedCameras) {
            Logger.debug(LOG_TAG, "updateCameraAreaModesForZone()::" + zone.getName() + "::Added camera ID=" + addedCameraId);
            moveCameraAreaMode(addedCameraId, zone.getId());
        }

        // Cameras no longer in the zone lose their row entirely, so their modes and flags are not
        // kept if they are moved back later.
        for (Long removedCameraId : removedCameras) {
            Logger.debug(LOG_TAG, "updateCameraAreaModesForZone()::" + zone.getName() + "::Removed camera ID=" + removedCameraId);
            cameraAreaModeDatabase.dao().deleteByCameraId(removedCameraId);
        }

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private boolean hasRegisteredArea(final Zone zone) {
        // One call to the table per Zone
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByZoneId(zone.getId());
        if (existingArea != null) {
            Logger.debug(LOG_TAG, "isZoneHasRegisteredArea()::" + zone.getName() + "::" + existingArea);
        }

        return existingArea != null;
    }

    private Single<List<Geofence>> toGeofences(final List<GeofenceArea> registeredAreas) {
        // Keeps the order the table returns; an empty table yields an empty list.
        return Observable.fromIterable(registeredAreas)
                .map(this::toGeofence)
                .toList();
    }

    private Geofence toGeofence(final GeofenceArea geofenceArea) throws Exception {
        return buildGeofence(geofenceArea.getRequestId(), new LatLng(geofenceArea.getLatitude(), geofenceArea.getLongitude()), geofenceArea.getRadius(), TRANSITION_ENTER_OR_EXIT);
    }

    private Completable registerGeofences(final List<Geofence> geofences) {
        return Completable.create(emitter -> registerExistingGeofences(geofences, emitter));
    }

    /**
     * Completion is reported from the client's task on the executor; the stored rows are read but
     * not changed here.
     */
    private void registerExistingGeofences(final List<Geofence> geofences, final CompletableEmitter emitter) throws Exception {
        // Register a Geofence with the Geofencing Service
        final GeofencingRequest geofencingRequest = buildGeofencingRequest(geofences);
        geofencingClient.addGeofences(geofencingRequest, createPendingIntent())
                .addOnCompleteListener(executor, task -> MapUtils.completeFromTask(emitter, task, "Failed to register existing Geofences"));
    }

    private CompletableSource createAwayModeUpdate(final Camera.ArmMode newMode, final CameraAreaMode cameraAreaMode) throws Exception {
        return Completable.create(emitter -> updateAwayMode(cameraAreaMode, newMode, emitter));
    }

    private void updateAwayMode(final CameraAreaMode cameraAreaMode, final Camera.ArmMode newMode, final CompletableEmitter emitter) throws Exception {
        // Only the away-mode ordinal changes; every other field of the row is written back as it
        // was read.
        cameraAreaMode.setAwayMode(newMode.ordinal());
        cameraAreaModeDatabase.dao().update(cameraAreaMode);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private CompletableSource createHomeModeUpdate(final Camera.ArmMode newMode, final CameraAreaMode cameraAreaMode) throws Exception {
        return Completable.create(emitter -> updateHomeMode(cameraAreaMode, newMode, emitter));
    }

    private void updateHomeMode(final CameraAreaMode cameraAreaMode, final Camera.ArmMode newMode, final CompletableEmitter emitter) throws Exception {
        // Only the home-mode ordinal changes; every other field of the row is written back as it
        // was read.
        cameraAreaMode.setHomeMode(newMode.ordinal());
        cameraAreaModeDatabase.dao().update(cameraAreaMode);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void findAreaById(final String requestId, final SingleEmitter<GeofenceArea> emitter) throws Exception {
        // Check if Area exists
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByRequestId(requestId);

        // Checks isDisposed first, so a cancelled subscriber receives neither the area nor the
        // error.
        if (!emitter.isDisposed()) {
            if (existingArea != null) {
                Logger.debug(LOG_TAG, "getRegisteredAreaById()::Registered area: " + existingArea);
                emitter.onSuccess(existingArea);
            } else {
                emitter.onError(new IOException("No area registered for ID=" + requestId));
            }
        }
    }

    private CompletableSource createNotificationsUpdate(final boolean notificationsEnabled, final CameraAreaMode cameraAreaMode) throws Exception {
        return Completable.create(emitter -> updateNotifications(cameraAreaMode, notificationsEnabled, emitter));
    }

    private CompletableSource createGeofenceEnabledUpdate(final boolean geofenceEnabled, final CameraAreaMode cameraAreaMode) throws Exception {
        // Wraps the write so that it runs only when flatMapCompletable subscribes, after the row
        // has been read.
        return Completable.create(emitter -> updateEnabled(cameraAreaMode, geofenceEnabled, emitter));
    }

    private void updateEnabled(final CameraAreaMode cameraAreaMode, final boolean geofenceEnabled, final CompletableEmitter emitter) throws Exception {
        // Only the enabled flag changes; the modes and the zone id are written back as they were
        // read.
        cameraAreaMode.setEnabled(geofenceEnabled);
        cameraAreaModeDatabase.dao().update(cameraAreaMode);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void updateNotifications(final CameraAreaMode cameraAreaMode, final boolean notificationsEnabled, final CompletableEmitter emitter) throws Exception {
        // Only the notifications flag changes; the modes and the zone id are written back as they
        // were read.
        cameraAreaMode.setNotificationsEnabled(notificationsEnabled);
        cameraAreaModeDatabase.dao().update(cameraAreaMode);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void findAreaByZoneId(final long zoneId, final SingleEmitter<GeofenceArea> emitter) throws Exception {
        // Check if Area exists
        final GeofenceArea existingArea = registeredAreaDatabase.dao().findByZoneId(zoneId);

        // Same disposal check as findAreaById; a zone without a row fails with IOException.
        if (!emitter.isDisposed()) {
            if (existingArea != null) {
                Logger.debug(LOG_TAG, "getRegisteredAreaByZoneId()::Registered area: " + existingArea);
                emitter.onSuccess(existingArea);
            } else {
                emitter.onError(new IOException("No area registered for Zone ID=" + zoneId));
            }
        }
    }
}
