package app.camera.manager;

import android.util.LongSparseArray;

import com.norlenex.nubo.application.M2Application;

import app.camera.manager.api.CameraSettings;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.jobs.v7.JobRepository;
import app.jobs.v7.JobRepositoryProvider;
import app.events.Camera;
import app.camera.model.status.CameraStatus;
import app.camera.model.firmware.FirmwareVersion;
import app.events.job.FirmwareJob;
import app.camera.model.jobs.updates.FirmwareJobUpdate;

import app.log.Logger;
import app.events.model.BusEventType;
import app.events.model.CameraUpdateEvent;
import app.camera.events.FirmwareEvent;
import app.camera.events.FirmwareUpdateStatus;
import app.events.model.bus.EventBus;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.reactivestreams.Publisher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a firmware upgrade in order: fetch the version, request the upgrade, mark the camera
 * updating, then watch its jobs. Job progress is published to the event bus and to per-camera
 * subjects.
 */
public class FirmwareUpgradeManagerImpl implements FirmwareUpgradeManager {
    /*-****************************-*/
    /*-            Fields          -*/
    /*-****************************-*/

    private static final String TAG = "FirmwareUpgradeManagerI";

    private final CompositeDisposable disposables;
    /**
     * Job IDs already observed per camera, so each job stream is subscribed once.
     */
    private final LongSparseArray<Set<String>> subscribedJobIds;
    /**
     * Per-camera subjects created by observeUpdates and removed after a finished event.
     */
    private final LongSparseArray<BehaviorSubject<FirmwareEvent>> subjects;
    private final JobRepository<FirmwareJobUpdate> jobSource = JobRepositoryProvider.FIRMWARE_JOBS;

    /**
     * Default constructor.
     */
    public FirmwareUpgradeManagerImpl() {
        this.subscribedJobIds = new LongSparseArray<>();
        this.subjects = new LongSparseArray<>();
        this.disposables = new CompositeDisposable();
    }

    /**
     * Filter the cameras that are eligible for a firmware upgrade.
     *
     * @param cameras       each camera to filter
     * @param allowSkipped  optional flag
     * @return              a single that emits filtered list of cameras
     */
    private Single<List<Camera>> filterCameras(final List<Camera> cameras, final boolean allowSkipped) {
        // Filtering runs on the io scheduler, and results arrive on the main thread.
        return Observable.fromIterable(cameras)
                .filter(camera -> matchesFilter(allowSkipped, camera))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Test client settings to identify if a {@link Camera} is eligible.
     *
     * @param allowSkipped  optional flag to overwrite user preference
     * @param camera        client reference to evaluate
     * @return              <code>true</code> if this camera requires update
     *                      <code>false</code> otherwise
     */
    private boolean isEligible(final Camera camera, final boolean allowSkipped) {
        // Checks run in order: the camera is enabled, settings allow an upgrade, and then it was
        // not skipped unless allowSkipped.
        if (!camera.isEnabled()) return false; // Must be enabled.
        if (!M2Application.getCameraSettings().canUpgradeFirmware(camera)) return false;
        return allowSkipped || !M2Application.getManagers().getFirmwareDialogManager().isSkipped(camera.getId());
    }

    /*-*****************************-*/
    /*-      Private API Methods    -*/
    /*-*****************************-*/

    /**
     * Test a single {@link Camera} to see if it matches the current filter using RxJava.
     *
     * @param allowSkipped  optional flag to test a camera
     * @param camera        target object to evaluate
     * @return              <code>true</code> if this camera should be included
     *                      <code>false</code> if not
     */
    private boolean matchesFilter(final boolean allowSkipped, final Camera camera) throws Exception {
        return isEligible(camera, allowSkipped);
    }

    /**
     * Handle the job returned by an upgrade request.
     *
     * @param cameraId the camera ID for the job
     * @param job      the upgrade job
     */
    private void onUpgradeJob(final long cameraId, final FirmwareJobUpdate job) throws Exception {
        Logger.info(TAG, "upgradeFirmware()::" + job);
        jobSource.addJob(job);
        final FirmwareUpdateStatus status = job.getState().getStatus();
        // The request result carries no progress, so 0 is used.
        final FirmwareEvent event = new FirmwareEvent(cameraId, 0, status);
        publishEvent(event);
    }

    /**
     * Emit an error state.
     *
     * @param cameraId  ID for Camera
     * @param throwable error object
     */
    private void onUpgradeError(final long cameraId, final Throwable throwable) throws Exception {
        final FirmwareUpdateStatus status = FirmwareUpdateStatus.Error;
        final FirmwareEvent event = new FirmwareEvent(cameraId, 0, status);
        Logger.error(TAG, "upgradeFirmware()::Failed: " + throwable.getMessage());
        publishEvent(event);
    }

    /**
     * Subscribe to a {@link FirmwareJob}.
     *
     * @param cameraId      associated {@link Camera} ID
     * @param serverJob     {@link FirmwareJob} to watch
     * @return              observable that emits firmware job changes
     */
    private Publisher<FirmwareJobUpdate> subscribeToJob(final long cameraId, final FirmwareJob serverJob) throws Exception {
        // Subscribe the firmware job.
        if (subscribedJobIds.get(cameraId) == null) {
            subscribedJobIds.put(cameraId, new HashSet<>());
        }

        // Subscribe only once to job stream. Each job is identified by the unique job id.
        final String jobId = serverJob.getId();
        // Set.add returns false for a known job ID. The empty stream then prevents duplicate
        // updates for the same job.
        if (subscribedJobIds.get(cameraId).add(jobId)) {
            Logger.debug(TAG, "subscribeOnFirmwareUpdates()::Subscribed to Job ID=" + jobId);
            return jobSource.observeJob(cameraId, jobId);
        }

        Logger.warn(TAG, "subscribeOnFirmwareUpdates()::Already subscribed to Job ID=" + jobId);
        return Flowable.empty();
    }

    /**
     * Observe a {@link FirmwareVersion} fetch.
     *
     * @param cameraId          associated {@link Camera} ID
     * @param firmwareVersion   target {@link FirmwareVersion} to evaluate
     */
    private void onVersionFetched(final long cameraId, final FirmwareVersion firmwareVersion) throws Exception {
        // Only a valid version goes on to request the upgrade.
        if (!firmwareVersion.isValid()) {
            throw new RuntimeException("Unexpected status: " + firmwareVersion.getStatus());
        }
        // finishUpdate comes first: the camera shows Initializing and job watching begins before
        // the request, so the job that the request pushes has its observer. requestUpgrade returns
        // at once.
        finishUpdate(cameraId);
        requestUpgrade(cameraId);
    }

    /**
     * Publish a firmware version fetch error event.
     *
     * @param cameraId      associated {@link Camera} ID
     * @param throwable     error response
     */
    private void onVersionFetchError(final long cameraId, final Throwable throwable) throws Exception {
        final FirmwareUpdateStatus status = FirmwareUpdateStatus.Error;
        final FirmwareEvent event = new FirmwareEvent(cameraId, 0, status);
        Logger.error(TAG, "getFirmware()::Failed: " + throwable.getMessage());
        publishEvent(event);
    }

    /**
     * Finalize the update process.
     *
     * @param cameraId camera specific ID
     */
    private void finishUpdate(final long cameraId) {
        // Finally mark the camera as updating.
        final Camera camera = M2Application.getCameraManager().getCamera(cameraId);
        final FirmwareUpdateStatus status = FirmwareUpdateStatus.Initializing;
        final FirmwareEvent event = new FirmwareEvent(cameraId, 0, status);
        camera.setFirmwareEvent(event);
        camera.setStatus(CameraStatus.UpdatingFirmware);
        final CameraUpdateEvent update = new CameraUpdateEvent(BusEventType.Complete, cameraId);
        EventBus.BUS.post(update);

        // Watch the firmware jobs of this camera.
        observeJobs(cameraId);
    }

    /**
     * Mark the given camera as up to date.
     * @param camera the camera reference to be updated
     */
    private void markUpToDate(final Camera camera) {
        camera.setStatus(CameraStatus.Connected);
        camera.setFirmwareEvent(null);

        final CameraSettings settings = M2Application.getCameraSettings();
        final String currentCamVersion = settings.getCurrentFirmwareVersion(camera.getId());
        // Available and current versions are both the installed version, so the stored record
        // shows no pending update.
        final FirmwareVersion version = new FirmwareVersion(currentCamVersion, currentCamVersion);
        version.setCameraId(camera.getId());
        version.setStatus("up-to-date");
        settings.setFirmwareVersion(camera.getId(), version);

        final CameraUpdateEvent update = new CameraUpdateEvent(BusEventType.Complete, camera.getId());
        EventBus.BUS.post(update);
    }

    private void onJobUpdate(final FirmwareJobUpdate job) {
        final FirmwareUpdateStatus status = job.getState().getStatus();
        Logger.info(TAG, "onJobUpdate()::" + status + "::" + job.getState().getProgress());
        final FirmwareEvent event = new FirmwareEvent(job.getCameraId(), job.getState().getProgress(), status);
        publishEvent(event);
    }

    /**
     * Publish events to interested observers.
     */
    private void publishEvent(final FirmwareEvent event) {
        // Find the camera this event belongs to.
        if (event == null) return;
        final long cameraId = event.getCameraId();
        final Camera camera = M2Application.getCameraManager().getCamera(cameraId);
        if (camera == null) return;  // If no camera, ignore this event.

        // Error and Success unlock the camera. Every other status, including Ping, keeps it in
        // UpdatingFirmware.
        switch (event.getStatus()) {
            // Unlock the camera if the job errored or if we're done updating.
            case ClientError:
            case Error: {
                // Clear the updating flag and mark the camera connected.
                M2Application.getCameraSettings().setUpdatingFirmware(cameraId, false);
                camera.setStatus(CameraStatus.Connected);
                break;
            }
            case Success: {
                M2Application.getCameraSettings().setUpdatingFirmware(cameraId, false);
                // Update the current firmware version.
                markUpToDate(camera);
                break;
            }
            default: {
                camera.setStatus(CameraStatus.UpdatingFirmware);
                break;
            }
        }

        // Set the event unless it is a ping and the camera already has one.
        if (event.getStatus() != FirmwareUpdateStatus.Ping || camera.getFirmwareEvent() == null) {
            camera.setFirmwareEvent(event);
        }
        final CameraUpdateEvent update = new CameraUpdateEvent(BusEventType.Firmware, cameraId);
        EventBus.BUS.post(update);

        // Look up the BehaviorSubject for this camera ID.
        final BehaviorSubject<FirmwareEvent> subject = subjects.get(cameraId);
        // Subjects exist only for cameras passed to observeUpdates. Events for other cameras reach
        // only the bus.
        if (subject != null) {
            subject.onNext(event);

            // Clean up subject if we are done.
            if (event.isFinished()) {
                // A later observeUpdates creates a fresh subject, which does not replay this
                // finished event.
                subjects.remove(cameraId);
            }
        }
    }

    /**
     * Request an upgrade for a specific camera.
     *
     * @param cameraId  ID of the target camera
     */
    private void requestUpgrade(final long cameraId) {
        final Disposable disposable = M2Application.getRepositories()
                .getFirmwareRepository()
                .requestUpgrade(cameraId)
                .subscribe(job -> onUpgradeJob(cameraId, job), throwable -> onUpgradeError(cameraId, throwable));
        disposables.add(disposable);
    }

    /**
     * Fetch firmware version using RxJava.
     *
     * @param cameraId associated {@link Camera} ID
     */
    private void fetchVersion(final long cameraId) {
        final Disposable disposable = M2Application.getRepositories()
                .getFirmwareRepository()
                .getFirmwareVersion(cameraId)
                // In doOnSuccess, the throw of an invalid version reaches the error handler.
                .doOnSuccess(ver -> onVersionFetched(cameraId, ver))
                .subscribe(ver -> { }, error -> onVersionFetchError(cameraId, error));
        disposables.add(disposable);
    }

    /*-*****************************-*/
    /*-      Public API Methods     -*/
    /*-*****************************-*/

    @Override
    public Flowable<FirmwareEvent> observeUpdates(final long cameraId) {
        // Store the BehaviorSubject so we can emit events when the job progresses.
        if (subjects.get(cameraId) == null) {
            // The BehaviorSubject replays the latest event to new subscribers. LATEST keeps only
            // the newest event for slow consumers.
            subjects.put(cameraId, BehaviorSubject.create());
        }

        return subjects.get(cameraId).toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public Single<List<Camera>> getUpgradableCamerasInZone(final boolean allowSkipped, final long zoneId) {
        final List<Camera> cameras = M2Application.getCameraManager().getZoneCameras(zoneId);
        return filterCameras(cameras, allowSkipped);
    }

    @Override
    public void release() {
        // Cancel subscribed jobs.
        for (int i = 0; i < subscribedJobIds.size(); i++) {
            for (final String id : subscribedJobIds.valueAt(i)) {
                jobSource.removeJob(id);
            }
        }
        jobSource.clearAll();
        subjects.clear();
        // After dispose(), anything added later is disposed at once. stop() uses clear(), so the
        // manager can be used again.
        disposables.dispose();
    }

    @Override
    public void stop() {
        disposables.clear();
        // The cameras' jobs are forgotten too, so a later observeJobs subscribes to them again.
        while (subscribedJobIds.size() > 0) {
            cancelJobs(subscribedJobIds.keyAt(0));
        }
    }

    @Override
    public Single<List<Camera>> getUpgradableCameras(final boolean allowSkipped) {
        final List<Camera> cameras = M2Application.getCameraManager().getCameras();
        return filterCameras(cameras, allowSkipped);
    }

    @Override
    public void observeJobs(final long cameraId) {
        final Disposable disposable = jobSource
                .observeJobs(cameraId)
                .filter(serverJob -> !(serverJob.isCompleted() || serverJob.isCanceled()))
                .flatMap(job -> subscribeToJob(cameraId, job))
                .subscribe(this::onJobUpdate, throwable -> Logger.error(TAG, "subscribeOnFirmwareUpdates()::Failed: " + throwable.getMessage()));

        disposables.add(disposable);
    }

    @Override
    public void start() {
    }

    @Override
    public void upgrade(final long cameraId) {
        // Every upgrade starts with a version fetch, and only a valid version leads to a request.
        fetchVersion(cameraId);
    }

    @Override
    public void cancelJobs(final long cameraId) {
        final Set<String> ids = subscribedJobIds.get(cameraId);
        if (ids != null) {
            for (final String jobId: ids) {
                jobSource.removeJob(jobId);
            }
        }
        // Removing the IDs lets a later observeJobs subscribe to the same job IDs again.
        subscribedJobIds.remove(cameraId);
    }

}
