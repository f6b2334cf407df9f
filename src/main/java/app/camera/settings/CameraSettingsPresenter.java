/*
 * Drives the camera settings view from live data for one camera. The camera is looked up by id
 * once in the constructor. attachView opens three subscriptions, all held in one
 * CompositeDisposable: the detection mask, the camera's zone, and Wi-Fi jobs for the camera. Each
 * Wi-Fi job that is neither canceled nor completed is followed through its own stream. When a job
 * completes successfully, the current Wi-Fi status is observed and patched to match what the job
 * did. detachView clears every subscription, so each attach starts from scratch.
 */
package app.camera.settings;

import androidx.annotation.NonNull;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;
import com.norlenex.nubo.data.model.zone.Zone;

import app.log.Logger;
import app.events.Camera;
import app.events.job.FirmwareJob;
import app.mobile.core.data.model.job.wifi.WifiJob;
import app.main.core.camera.events.state.WifiConnectionState;
import app.jobs.v7.JobRepository;
import app.jobs.v7.JobRepositoryProvider;
import app.camera.manager.CameraContract.CameraManager;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.data.manager.contract.DetectionSettings;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.mvp.BasePresenter;
import app.mobile.client.ui.camera.view.CameraSettingsView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class CameraSettingsPresenter extends BasePresenter<CameraSettingsView> {

    private static final String TAG = "CameraSettingsPresenter";

    /**
     * Holds every subscription, including those added later per completed job; cleared on detach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final JobRepository<WifiJob> wifiJobs;

    private Camera camera;

    /**
     * Overwritten per job, so it holds the id of the most recent active job.
     */
    private String jobId;

    private CameraManager cameraManager;
    private ZoneManager zoneRepository;
    private DetectionSettings detectionManager;

    public CameraSettingsPresenter(M2Application managerHolder, long cameraId) {
        zoneRepository = managerHolder.getZoneManager();
        cameraManager = managerHolder.getCameraManager();
        detectionManager = managerHolder.getDetectionSettings();
        this.camera = cameraManager.getCamera(cameraId);
        this.wifiJobs = JobRepositoryProvider.WIFI_JOBS;
    }

    /**
     * Runs on each attachView and also starts the detection and zone subscriptions.
     */
    private void subscribeToWifiJobs() {
        subscribeToDetectionProperties();
        disposables.add(subscribeToZoneList());

        final long cameraId = camera.getId();
        disposables.add(
                wifiJobs.observeJobs(cameraId)
                .filter(job -> !job.isCanceled() && !job.isCompleted())
                .flatMap(job -> requestWifiJob(cameraId, job))
                .subscribe(this::onWifiJobUpdate,
                        throwable -> Logger.error(TAG, "subscribeToWifiJobs()::Failed: " + throwable.getMessage()))
        );
    }

    private void subscribeToDetectionProperties() {
        final long cameraId = camera.getId();
        disposables.add(detectionManager.getDetectionMask(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDetectionMaskChanged,
                        throwable -> Logger.error(TAG, "subscribeToDetectionProperties()::Failed: " + throwable.getMessage())));
    }

    private Publisher<WifiJob> requestWifiJob(final long cameraId, FirmwareJob fwJob) throws Exception {
        // The field is overwritten by each job seen, so it holds the latest job's id.
        jobId = fwJob.getId();
        return wifiJobs.observeJob(cameraId, jobId);
    }

    private void onDetectionMaskChanged(Integer enabledDetectionsMask) throws Exception {
        Logger.debug(TAG, "subscribeToDetectionProperties()::Mask = " + enabledDetectionsMask);
        // Emissions that arrive after the view detaches are logged but not shown.
        if (isViewAttached()) {
            getView().onDetectionsChanged(enabledDetectionsMask);
        }
    }

    private void onWifiStatusLoaded(final WifiJob job, WifiStatus status) throws Exception {
        applyWifiJob(status, job);
    }

    private boolean isZoneForCamera(Zone zone) throws Exception {
        // The camera's zone id is read on every check, so it uses the camera object looked up in
        // the constructor.
        return zone.getId() == camera.getZoneId();
    }

    private void onWifiJobUpdate(WifiJob job) {
        // A completed job that failed, or one still running, causes no update.
        if (job.isCompleted()) {
            if (job.getStatusDetails().isSuccess()) {
                long cameraId = job.getCameraId();
                // Guards against a job for a camera no longer known to the camera manager.
                if (!cameraManager.containsCamera(cameraId)) {
                    Logger.warn(TAG, "onWifiJobUpdate()::Unknown camera with ID = " + job.getCameraId());
                    return;
                }

                CameraStatusManager statusManager = M2Application.getManagers().getStatusManager();
                // Each successful job adds one more status subscription to the shared disposables,
                // kept until detach.
                disposables.add(statusManager.observeWifiStatus(cameraId)
                        .subscribe(wifiStatus -> onWifiStatusLoaded(job, wifiStatus)));

                // The observer is registered before the refresh is requested.
                statusManager.refreshWifiStatus(cameraId);
            }
        }
    }

    private void onZoneLoaded(Zone zone) {
        if (isViewAttached()) {
            getView().onZoneChanged(zone.getId(), zone.getName());
        }
    }

    @NonNull
    private Disposable subscribeToZoneList() {
        // Flattens each zone list and keeps only the camera's zone. If no zone matches, onZoneChanged
        // is never called.
        return zoneRepository.observeZones()
                .flatMap(Observable::fromIterable)
                .filter(this::isZoneForCamera)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onZoneLoaded,
                        throwable -> Logger.error(TAG, "subscribeToZoneList()::Failed", throwable));
    }

    /**
     * Mutates the given status in place and checks the job kind in order: enable, then connect,
     * then credentials. An enable job copies only the enabled flag. A connect job sets the SSID
     * and marks it Connected. A credentials job copies the stored network detail, and leaves the
     * status unchanged if none is found.
     */
    private void applyWifiJob(WifiStatus status, WifiJob job) {
        if (job.isEnableJob()) {
            status.setEnabled(job.getParams().isEnabled());
        } else if (job.isConnectJob()) {
            status.setSsid(job.getParams().getSsid());
            status.setState(WifiConnectionState.Connected);
        } else if (job.isCredentialsJob()) {
            WifiStatus networkDetail = M2Application.getManagers().getWifiRepository().findWifiStatus(job.getCameraId(), job.getParams().getNetworkId());

            if (networkDetail != null) {
                status.update(networkDetail);
            }
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        // clear() rather than dispose() keeps the container usable, so a later attachView can add
        // new subscriptions.
        disposables.clear();
    }

    @Override
    public void attachView(CameraSettingsView mvpView) {
        super.attachView(mvpView);
        subscribeToWifiJobs();
    }
}
