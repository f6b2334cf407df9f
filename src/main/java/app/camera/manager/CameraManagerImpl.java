package app.camera.manager;

import android.util.LongSparseArray;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;

import app.api.camera.CameraService;
import app.api.jobs.FirmwareService;
import app.camera.manager.CameraContract.CameraManager;
import app.events.Camera;
import app.events.CameraStatus;
import app.events.CameraSubscription;
import app.camera.model.firmware.FirmwareVersion;
import app.events.model.BusEventType;
import app.events.model.CameraUpdateEvent;
import app.events.model.EventTarget;
import app.events.model.bus.EventBus;
import app.storage.CameraList;
import app.zone.util.CameraComparator;

import androidx.annotation.NonNull;

import app.log.Logger;

import f.a.a_2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import service.camera.update.CameraUpdateTask;
import app.util.ThreadUtils;

/**
 * Owns the in-memory camera list, a name cache and one update subject per zone. Changes to the
 * list are made under lock, then announced through camerasSubject, the zone subjects and
 * EventBus.BUS.
 */
public class CameraManagerImpl implements CameraManager {

    private static final String TAG = "CameraManagerImpl";
    /**
     * Also the permit count of the semaphore in fetchCameraDetails, so at most this many status
     * requests are outstanding there at once.
     */
    private static final int MAX_THREADS = 10;

    /**
     * Stores the list of {@link Camera}s fetched.
     */
    private final CameraList cameras = new CameraList();

    /**
     * Caches {@link Camera} names (value) by camera id (key).
     */
    private final LongSparseArray<String> cameraNames = new LongSparseArray<>();

    /**
     * Masks the list of {@link Camera}s by zone; provided via an {@link Observable#subscribe}.
     */
    private final LongSparseArray<Subject<Object>> zoneSubjects = new LongSparseArray<>();

    /**
     * Primary facilitator of the list of {@link Camera}s provided via an {@link Observable#subscribe}.
     */
    private final Subject<List<Camera>> camerasSubject = BehaviorSubject.create();

    /**
     * Guards modifications to {@link #cameras}.
     */
    private final Object lock = new Object();

    /**
     * Services available for camera interactions.
     */
    private final CameraService cameraService;
    private final FirmwareService firmwareService;

    /**
     * Executes {@link Camera} requests on a background thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);

    /**
     * Keeps track of RxJava singles or subscriptions, so they can be cleared easily.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public CameraManagerImpl(CameraService cameraService, FirmwareService firmwareService) {
        this.cameraService = cameraService;
        this.firmwareService = firmwareService;
    }

    /**
     * Applies the provided {@link CameraStatus} updates to the desired position in the {@link #cameras}.
     * @param cameraId Unique camera identifier for the matching {@link CameraList} cameras
     * @param status Recording and connection change
     */
    private void applyStatus(final long cameraId, final CameraStatus status) {
        // Only the first camera with a matching id is updated.
        for (final Camera camera : cameras.getAll()) {
            if (camera == null) {
                continue;
            }
            if (camera.getId() != cameraId) {
                continue;
            }
            camera.setRecordingStatus(status.getRecordingStatus());
            camera.setConnectionStatus(status.getConnectionStatus());
            camera.setDeviceState(status.getDeviceState());
            final long zoneId = camera.getZoneId();
            notifyCameraUpdate(BusEventType.Recording, cameraId, zoneId);
            break;
        }
    }

    /**
     * Sign the {@link #cameras} data sets have changed, including {@link #zoneCameras}.
     * @param type The status of the specific {@link #cameras}
     * @param cameraId The ID of the cameraUpdate that status has changed, pertaining to {@link #cameras}
     * @param zoneId The ID of the cameraUpdate's zone that has changed, pertaining to {@link #zoneCameras}
     */
    private void notifyCameraUpdate(final BusEventType type, final long cameraId, final long zoneId) {
        // Zone observers ignore the value and use it only as a trigger to refilter.
        final Object update = new Object();
        final Subject<Object> subject = zoneSubjects.get(zoneId);
        if (subject != null) {
            subject.onNext(update);
        }
        // Subscribers get whatever getCameras returns; no copy is made here.
        camerasSubject.onNext(getCameras());
        EventBus.BUS.post(new CameraUpdateEvent(type, cameraId));
    }

    /**
     * Signal that all zones have changed; all {@link #cameras} in the application have changed.
     */
    @a_2
    private void notifyAllChanged() {
        final Object update = new Object();
        camerasSubject.onNext(getCameras());
        EventBus.BUS.post(EventTarget.Camera);
        for (int i = zoneSubjects.size() - 1; i >= 0; i--) {
            long zoneId = zoneSubjects.keyAt(i);
            final Subject<Object> zoneUpdate = zoneSubjects.get(zoneId);
            zoneUpdate.onNext(update);
        }
    }

    /**     * Sorts the cameras list     */
    private void sortCameras() {
        sortAllCameras();
    }

    /**
     * Updates a camera arm mode.
     * @param cameraId Unique camera identifier
     * @param newArmMode New arm mode
     */
    private void updateArmMode(long cameraId, @NonNull Camera.ArmMode newArmMode) {
        synchronized (lock) {
            Camera camera;
            // Does nothing when the camera is not in the list or already has this mode. The
            // previous mode is recorded before it is overwritten.
            if ((camera = getCamera(cameraId)) != null && camera.getArmMode() != newArmMode) {
                camera.setPreviousArmMode(camera.getArmMode());
                camera.setArmMode(newArmMode);
                submitCameraAdd(camera);
            }
        }
    }

    /**
     * Fetches the arm mode and status of a {@link Camera} and applies them to it. The
     * {@link Disposable}s are kept in {@link #disposables}.
     * @param camera Required attributes of the camera
     */
    private void subscribeCameraUpdates(final Camera camera) {
        // Results are written onto the camera object itself. No notification is sent here, so
        // observers see them with the next update.
        final Disposable armMode = fetchArmMode(camera.getId()).subscribe(new Consumer<Camera>() {
            @Override
            public void accept(Camera armMode) throws Exception {
                camera.setArmMode(armMode.getArmMode());
                camera.setPreviousArmMode(armMode.getPreviousArmMode());
                camera.setArmModeSettings(armMode.getArmModeSettings());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.warn(TAG, "getArmMode: ", throwable);
            }
        });

        final Disposable status = fetchCameraStatus(camera.getId()).subscribe(new Consumer<Camera>() {
            @Override
            public void accept(Camera cameraStatus) throws Exception {
                camera.setConnectionStatus(cameraStatus.getConnectionStatus());
                camera.setRecordingStatus(cameraStatus.getRecordingStatus());
                camera.setSubStatus(cameraStatus.getSubStatus());
                camera.setDeviceState(cameraStatus.getDeviceState());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.warn(TAG, "getCameraStatus: ", throwable);
            }
        });

        // Kept so clear(), resetConnections() and clearAll() can cancel these fetches while they
        // are still running.
        disposables.addAll(armMode, status);
    }

    private void replaceCameras(final List<Camera> newCameras) {
        synchronized (lock) {
            final List<Camera> currentCameras = cameras.getAll();
            // The snapshot is taken before clear() because the old entries are still needed for
            // merging once the list is empty.
            final List<Camera> updateCameras = new ArrayList<>(currentCameras);
            currentCameras.clear();

            for (final Camera newCamera : newCameras) {
                if (newCamera == null) {
                    continue;
                }
                for (final Camera updateCamera : updateCameras) {
                    // Every new camera that equals an old one takes over that old entry's state.
                    // Old cameras missing from newCameras are dropped, and null entries are
                    // skipped.
                    if (newCamera.equals(updateCamera)) { newCamera.mergeFrom(updateCamera); }
                }
                currentCameras.add(newCamera);
            }

            updateCameras.clear();
        }
    }

    private void fetchCameraDetails() {
        // One permit is taken in fetchStatusLimited before each request and given back in
        // onStatusFetched. With all 10 taken, the next acquire blocks the io thread feeding camera
        // ids until a result arrives.
        final Semaphore semaphore = new Semaphore(MAX_THREADS);
        disposables.add(M2Application.getZoneManager()
                .loadZones()
                .toObservable()
                .flatMapIterable(CameraManagerImpl::zonesToIterable)
                .map(Zone::getCameraIds)
                .flatMapIterable(CameraManagerImpl::cameraIdsToIterable)
                .flatMapSingle(cameraId -> fetchStatusLimited(semaphore, cameraId))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        camera -> onStatusFetched(semaphore, camera),
                        throwable -> Logger.error(TAG, "fetchCameraListDetails()::Failed: " + throwable.getMessage())
                )
        );

        // Started alongside the zone fetch above, with no ordering between the three requests.
        disposables.add(cameraService.getAllCamerasMode()
                .subscribe(
                        this::replaceCameras,
                        throwable -> Logger.error(TAG, "getAllCamerasMode()::Failed: " + throwable.getMessage())
                )
        );

        disposables.add(firmwareService.getAllFirmware()
                .subscribe(
                        versions -> {
                            for (final FirmwareVersion version : versions) {
                                // Only versions with a pending update are cached and announced.
                                if (version.hasUpdate()) {
                                    final long cameraId = version.getCameraId();
                                    M2Application.getFirmwareCache().setFirmwareVersion(cameraId, version);
                                    EventBus.BUS.post(new CameraUpdateEvent(BusEventType.Firmware, cameraId));
                                }
                            }
                        },
                        throwable -> Logger.error(TAG, "getAllFirmware()::Failed: " + throwable.getMessage()))
        );
    }

    /**
     * Fetches the name of the {@link Camera} from the {@link #cameras}; fails if it is not there.
     * @param cameraId Unique camera identifier to search with.
     * @return Observable camera name
     */
    private Single<String> findCachedName(final long cameraId) {
        // Filters a copy, so changes to the list while this runs do not affect the lookup.
        return Observable.fromIterable(new ArrayList<>(cameras.getAll()))
                .filter(new Predicate<Camera>() {
                    @Override
                    public boolean test(Camera camera) throws Exception {
                        return camera.getId() == cameraId;
                    }
                })
                .toList()
                .map(new Function<List<Camera>, String>() {
                    @Override
                    public String apply(List<Camera> cameras) throws Exception {
                        // An empty match throws, which getCameraName turns into a server request.
                        return nameFromCache(cameraId, cameras);
                    }
                });
    }

    /**
     * Fetches the camera name from the server.
     * @param cameraId Unique camera identifier to search with.
     * @return Observable camera name
     */
    private Single<String> fetchNameFromServer(final long cameraId) {
        return M2Application.getApiClient().getCameraService().getCamera(cameraId)
                .subscribeOn(Schedulers.io())
                .map(new Function<Camera, String>() {
                    @Override
                    public String apply(Camera camera) throws Exception {
                        return nameFromCamera(cameraId, camera);
                    }
                });
    }

    /**
     * Puts a new {@link CameraUpdateTask} onto the {@link #executor} queue.
     * @param cameraId Unique camera identifier to search with.
     */
    @Override
    public void requestRefresh(final long cameraId) {
        runCameraTask(cameraId);
    }

    private void runCameraTask(final long cameraId) {
        executor.execute(() -> {
                final CameraUpdateTask task = new CameraUpdateTask(cameraId);
                task.run();
        });
    }

    /**
     * Filters the provided {@link #cameras} to return the ones pertaining to a specific
     * zone.
     * @param zoneId Unique zone identifier to search with.
     * @param zoneCache {@link #cameras} to filter through.
     * @return Observable list of {@link Camera}s
     */
    private Observable<List<Camera>> filterZoneCameras(final long zoneId, final List<Camera> zoneCache) {
        return Observable.fromIterable(new ArrayList<>(zoneCache))
                .filter(new Predicate<Camera>() {
                    @Override
                    public boolean test(Camera camera) throws Exception {
                        return camera.getZoneId() == zoneId;
                    }
                })
                .toList()
                .toObservable();
    }

    /**
     * Add or update a {@link Camera} to {@link #cameras}.
     * @param camera Subject
     */
    private void addOrUpdateCamera(final Camera camera) {
        // A camera equal to an existing one updates that entry in place and sends Complete for it.
        // A new camera gets its arm mode and status fetches, a queued CameraUpdateTask and a
        // full-list notification.
        synchronized (lock) {
            for (final Camera current : cameras.getAll()) {
                if (!camera.equals(current)) {
                    continue;
                }

                current.updateFrom(camera);
                sortCameras();
                notifyCameraUpdate(BusEventType.Complete, current.getId(), current.getZoneId());
                return;
            }

            // The fetches write onto this same object, so their results land on the entry that is
            // added next.
            subscribeCameraUpdates(camera);
            cameras.add(camera);

            requestRefresh(camera.getId());

            sortCameras();
            notifyAllChanged();
        }
    }

    /**
     * Status, mode and location fields come from their own responses and are written into
     * newCamera, which is returned. All other fields stay as returned by getCamera.
     */
    public static Camera merge(Camera newCamera, Camera cameraStatus, Camera cameraMode, Camera cameraLocation) throws Exception {
        newCamera.setConnectionStatus(cameraStatus.getConnectionStatus());
        newCamera.setRecordingStatus(cameraStatus.getRecordingStatus());
        newCamera.setSubStatus(cameraStatus.getSubStatus());
        newCamera.setDeviceState(cameraStatus.getDeviceState());

        newCamera.setArmMode(cameraMode.getArmMode());
        newCamera.setPreviousArmMode(cameraMode.getPreviousArmMode());
        newCamera.setArmModeSettings(cameraMode.getArmModeSettings());

        newCamera.setLocation(cameraLocation.getLocation());

        return newCamera;
    }

    private CompletableSource addCameraCompletable(Camera newCamera) throws Exception {
        cameras.add(newCamera);
        requestRefresh(newCamera.getId());
        sortCameras();

        // Notifying on another thread lets the Completable complete without waiting for observers.
        Executors.newSingleThreadExecutor().execute(() -> CameraManagerImpl.this.notifyAllChanged());

        return Completable.complete();
    }

    private SingleSource<Camera> fetchStatusLimited(final Semaphore semaphore, Long cameraId) throws Exception {
        Logger.verbose(TAG, "Acquiring semaphore for " + cameraId);
        try {
            semaphore.acquire();
        } catch (final InterruptedException e) {
            Logger.error(TAG, "run()::Interrupted: " + e.getMessage());
            // No permit was taken, so none is returned. The error ends the whole fetch stream
            // through its error consumer.
            return Single.error(e);
        }
        Logger.info(TAG, "Fetching status = " + cameraId);
        // A failed fetch becomes an item instead of an error. The zone stream then keeps going,
        // and onStatusFetched still runs and returns the permit.
        return fetchCameraStatus(cameraId).onErrorReturnItem(new Camera());
    }

    private void onStatusFetched(final Semaphore semaphore, Camera camera) throws Exception {
        // Release the semaphore so the next fetch may proceed
        semaphore.release();
        Logger.info(TAG, "Status fetched = " + camera.getId());
        // Only items with an id other than -1 are added, refreshed and announced. The permit above
        // is returned either way.
        if (camera.getId() != -1) {
            submitCameraAdd(camera);
            runCameraTask(camera.getId());
            notifyAllChanged();
        }
    }

    private String nameFromCache(final long cameraId, List<Camera> cameras) throws Exception {
        if (cameras.isEmpty()) {
            throw new IllegalStateException("Camera with provided ID is unavailable");
        }

        final Camera current = cameras.get(0);
        final String name = current.getName();

        Logger.debug(TAG, "fetchCameraNameFromCache()::" + name);

        cameraNames.put(cameraId, name);

        return name;
    }

    private String nameFromCamera(final long cameraId, Camera camera) throws Exception {
        final String name = camera.getName();
        Logger.debug(TAG, "fetchCameraNameFromServer()::" + name);
        cameraNames.put(cameraId, name);
        return name;
    }

    /**
     * The update value only triggers refiltering and is not read.
     */
    private ObservableSource<List<Camera>> zoneCameras(final long zoneId, final List<Camera> cameras, Object update) throws Exception {
        return filterZoneCameras(zoneId, cameras);
    }

    public static Iterable<Long> cameraIdsToIterable(List<Long> cameraIds) throws Exception {
        return cameraIds;
    }

    public static Iterable<Zone> zonesToIterable(List<Zone> zones) throws Exception {
        return zones;
    }

    private void applyZoneAssignment(final long cameraId, final long zoneId, String name) throws Exception {
        Camera camera = getCamera(cameraId);
        camera.setZoneId(zoneId);
        submitCameraAdd(camera);
    }

    private void applyArmMode(final long cameraId, final Camera.ArmMode newArmMode) throws Exception {
        updateArmMode(cameraId, newArmMode);
    }

    @Override
    public void submitCameraAdd(Camera camera) {
        ThreadUtils.execute(() -> addOrUpdateCamera(camera));
    }

    @Override
    public Completable setArmMode(long id, @NonNull Camera.ArmMode armModeType) {
        // Local arm mode changes only after the server completes the call; on error nothing is
        // applied.
        return M2Application.getApiClient().getCameraService().setArmMode(id, armModeType, null)
                .doOnComplete(() -> applyArmMode(id, armModeType));
    }

    /**
     * Provide a list of {@link Camera}s and their updates related to a specific zone.
     * @param zoneId Unique zone identifier to search with.
     * @return Observable list of {@link Camera}s
     */
    @Override
    public Observable<List<Camera>> observeZoneCameras(final long zoneId) {
        // One subject per zone, created on first use and shared by all later observers of that
        // zone.
        Subject<Object> subject = zoneSubjects.get(zoneId);
        if (subject == null) {
            subject =  BehaviorSubject.create();
            zoneSubjects.put(zoneId, subject);
        }
        final Subject<Object> updates = subject;
        final List<Camera> cameras = this.cameras.getAll();
        // Each zone signal refilters the list and debounce keeps only the last result of a 500 ms
        // burst. The filter reads the list object that getAll returned when this method was
        // called.
        return updates.flatMap(update -> zoneCameras(zoneId, cameras, update)).debounce(500, TimeUnit.MILLISECONDS)
            .startWith(
                filterZoneCameras(zoneId, cameras).blockingFirst()
            );
    }

    @Override
    public void replaceAllCameras(final List<Camera> cameras) {
        synchronized (lock) {
            replaceCameras(cameras);
            sortCameras();
            // The requests start here, but their results arrive later, after the lock is released.
            fetchCameraDetails();
            notifyAllChanged();
        }
    }

    @Override
    public void sortAllCameras() {
        synchronized (lock) {
            // A single camera is already in order. An empty list still passes through harmlessly.
            if (cameras.size() == 1) {
                return;
            }
            final Camera[] cameraArray = new Camera[cameras.size()];
            // The array has exactly the list's size, so toArray fills it in place.
            final Camera[] sorted = this.cameras.getAll().toArray(cameraArray);

            Arrays.sort(sorted, new CameraComparator());

            this.cameras.clear();
            this.cameras.addAll(Arrays.asList(sorted));
        }
    }

    /**
     * Fetches the list of available cameras.
     * @return The list of cameras
     */
    @Override
    public List<Camera> getCameras() {
        return cameras.getAll();
    }

    /**
     * Sets and applies recording and connectivity status to the {@link #cameras}.
     * @param id Unique camera identifier
     * @param status Recording and connection status of the camera
     */
    @Override
    public void updateCameraStatus(long id, CameraStatus status) {
        ThreadUtils.execute(() -> applyStatus(id, status));
    }

    /**
     * Notifies observers that the cameras list has changed.
     */
    @Override
    public void refreshCameras() {
        notifyAllChanged();
    }

    /**
     * Provides lookup for a {@link LongSparseArray} of available {@link Camera}s.
     * @return A key value structure of {@link Camera}s by a camera ID
     */
    @NonNull
    @Override
    public LongSparseArray<Camera> getCamerasById() {
        // A new map on every call. It shares the camera objects but not later additions or
        // removals.
        final LongSparseArray<Camera> mapped = new LongSparseArray<>();
        for (final Camera camera : cameras.getAll()) {
            if (camera == null) {
                continue;
            }
            mapped.put(camera.getId(), camera);
        }
        return mapped;
    }
    /**
     * Provide a list of all available cameras.
     * @return Observable list of {@link Camera}s
     */
    @Override
    public Observable<List<Camera>> observeCameras() {
        return camerasSubject.subscribeOn(Schedulers.io());
    }

    @Override
    public Single<String> getCameraName(final long cameraId) {
        final String name = cameraNames.get(cameraId);
        if (name != null) {
            Logger.debug(TAG, "getCachedCameraName()::" + name);
            return Single.just(name);
        }

        // Lookup order: the name cache, then the camera list, then the server. With an empty list
        // it goes straight to the server.
        return cameras.size() > 0
                ? findCachedName(cameraId).onErrorResumeNext(fetchNameFromServer(cameraId))
                : fetchNameFromServer(cameraId);
    }

    /**
     * Does two main things:
     * 1. Clears the data structure instances to default values.
     * 2. Announces the emptied camera list, replaces the executor and clears the subscriptions.
     */
    @Override
    public void clearAll() {
        this.cameras.clear();
        this.cameraNames.clear();
        this.zoneSubjects.clear();
        // The subject is not completed, so observeCameras keeps emitting camera lists after a new
        // login.
        this.camerasSubject.onNext(getCameras());
        // shutdown() lets queued tasks finish but refuses new ones, so a fresh pool is created for
        // later refresh requests.
        executor.shutdown();
        executor = Executors.newFixedThreadPool(MAX_THREADS);
        this.disposables.clear();
    }

    @Override
    public int getCameraCount() {
        return cameras.size();
    }

    /**
     * Clears the current {@link #cameras} list, the zone subjects and the subscriptions.
     */
    @Override
    public void clear() {
        synchronized (lock) {
            cameras.clear();
            zoneSubjects.clear();
            this.disposables.clear();
        }
    }
    @Override
    public void onCleared() {
    }

    /**
     * Replaces the executor and clears the current subscriptions.
     */
    @Override
    public void resetConnections() {
        executor.shutdown();
        executor = Executors.newFixedThreadPool(MAX_THREADS);
        disposables.clear();
    }

    /**
     * Removes a {@link Camera}. Automatically updates the list.
     * @param cameraId Unique camera identifier
     */
    @Override
    public void removeCamera(final long cameraId) {
        // The list is resorted and announced only when a camera with this id was removed.
        if (cameras.remove(cameraId)) {
            sortCameras();
            notifyAllChanged();
        }
    }

    /**
     * Provides arm mode information for a {@link Camera}.
     * @param cameraId Camera Unique identifier
     * @return Arm mode definitions which represent snapshot attributes at the time of fetching
     */
    @Override
    public Single<Camera> fetchArmMode(long cameraId) {
        return M2Application.getApiClient().getCameraService().getCameraMode(cameraId);
    }

    /**
     * Looks up the name of a camera in the {@link #cameras}.
     * @param id Server ID of the camera
     * @return The name of the camera, or an empty string if it is not found
     */
    @Override
    public String getCameraNameById(long id) {
        for (final Camera camera : cameras.getAll()) {
            if (camera.getId() == id) {
                return camera.getName();
            }
        }
        // A missing camera yields an empty string, not null.
        return "";
    }


    /**
     * Fetches a {@link Camera} from the server, observed on the main thread.
     * @param cameraId Unique identifier of the camera
     * @return The camera
     */
    @Override
    public Single<Camera> fetchCamera(final long cameraId) {
        // Results are delivered on the Android main thread.
        return M2Application.getApiClient().getCameraService().getCamera(cameraId).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Discovers all {@link Camera} data pertaining to a specific {@link Zone}.
     * @param zoneId Unique identifier of a zone
     * @return All {@link Camera} data matching the zone, sorted
     */
    @Override
    public List<Camera> getZoneCameras(long zoneId) {
        final List<Camera> zoneCameras = new ArrayList<>();
        for (final Camera camera : cameras.getAll()) {
            if (camera.getZoneId() == zoneId) {
                zoneCameras.add(camera);
            }
        }
        // Sorted with the same comparator as the full list.
        Collections.sort(zoneCameras, new CameraComparator());
        return zoneCameras;
    }


    /**
     * Fetches a {@link Camera}'s status information.
     * @param cameraId Unique identifier of the camera
     * @return Status; connection, recording, mode settings
     */
    @Override
    public Single<Camera> fetchCameraStatus(final long cameraId) {
        return M2Application.getApiClient().getCameraService().getCameraStatus(cameraId);
    }

    @Override
    public Single<String> moveCameraToZone(final long cameraId, final long zoneId) {
        // The zone is changed locally only after the server confirms the move.
        return M2Application.getApiClient().getCameraService().moveCameraToZone(cameraId, zoneId)
                .doOnSuccess(name -> applyZoneAssignment(cameraId, zoneId, name));
    }

    /**
     * Attempts to find a single camera data
     * @param cameraId Server ID of the camera
     * @return The camera data if found, null otherwise
     */
    @Override
    public Camera getCamera(final long cameraId) {
        Camera result = null;
        try {
            for (final Camera camera : cameras.getAll()) {
                if (camera.getId() == cameraId) {
                    result = camera;
                    break;
                }
            }
        } catch (final IndexOutOfBoundsException e) {
            Logger.warn(TAG, "getCamera: ", e);
        }

        return result;
    }

    @Override
    public Completable loadCamera(final long cameraId) {
        // The removal happens when this method is called, before anyone subscribes. If any of the
        // four requests fails, the camera is not added back.
        cameras.remove(cameraId);
        // zip waits for all four responses; the first error fails the Completable.
        return Single.zip(
                cameraService.getCamera(cameraId),
                cameraService.getCameraStatus(cameraId),
                cameraService.getCameraMode(cameraId),
                cameraService.getCameraLocation(cameraId),
                CameraManagerImpl::merge)
                .flatMapCompletable(this::addCameraCompletable);
    }

    @Override
    public boolean containsCamera(long id) {
        return cameras.contains(id);
    }

    @Override
    public Observable<Camera> observeCamera(final long cameraId) {
        return camerasSubject.flatMapIterable(all -> all).filter(camera -> camera.getId() == cameraId);
    }

    @Override
    public void updateCamerasZone(List<Long> cameraIds, long zoneId) {
        for (final Long cameraId : cameraIds) {
            if (getCamera(cameraId) != null) {
                try {
                    applyZoneAssignment(cameraId, zoneId, null);
                } catch (Exception e) {
                    Logger.warn(TAG, "updateCamerasZone: ", e);
                }
            }
        }
    }

    /**
     * The plan the camera had when the list was fetched; null for a camera not in the list.
     */
    @Override
    public CameraSubscription getSubscription(long cameraId) {
        final Camera camera = getCamera(cameraId);
        return camera == null ? null : camera.getSubscription();
    }

    /**
     * Renames the camera in the list and announces it; a camera not in the list is left alone.
     */
    @Override
    public void updateCameraName(long cameraId, String name) {
        final Camera camera = getCamera(cameraId);
        if (camera != null) {
            camera.setName(name);
            cameraNames.put(cameraId, name);
            submitCameraAdd(camera);
        }
    }

    /**
     * Fetches the camera's days left on its plan.
     */
    @Override
    public Single<Camera> getSubscriptionRights(long cameraId) {
        return cameraService.getSubscriptionRights(cameraId);
    }
}
