/*
 * Runs the Wi-Fi settings screen for one camera through firmware jobs. Enabling Wi-Fi, connecting
 * by network id and connecting with a password each start a job. The returned job is stored in the
 * job repository and its id becomes jobId, and a 15-second poll is scheduled on the handler.
 * attachView watches the repository for jobs still in progress: each one becomes the current job,
 * shows loading, and its updates reach onWifiJobUpdate. There, a completed current job stops
 * polling and is handled by its type, and an unfinished one restarts the timer. Scan results from
 * a background WifiScanner reach the view without the network the camera is already connected to.
 */
package app.wifi.list;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;

import app.log.Logger;
import app.util.ThreadUtils;
import app.events.job.FirmwareJob;
import app.mobile.core.data.model.job.wifi.WifiJob;
import app.api.camera.CameraService;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.jobs.v7.JobRepository;
import app.jobs.v7.JobRepositoryProvider;
import app.mobile.core.scanner.WifiScanner;
import app.mvp.BasePresenter;
import shared.mobile.app.ui.feature.view.WifiListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.reactivestreams.Publisher;

public class WifiListPresenter extends BasePresenter<WifiListView> {

    private static final String TAG = "WifiListPresenterImpl";

    /**
     * Milliseconds, used as the postDelayed delay.
     */
    public static final int WIFI_JOB_TIMEOUT = 15000;

    private final CompositeDisposable disposables;
    private final CameraService cameraService;
    private final Handler handler;
    private final CameraStatusManager wifiService;
    private final JobRepository<WifiJob> jobRepository;
    private final long cameraId;

    /**
     * Volatile so stopScanning sees the latest scanner reference even when called from another
     * thread.
     */
    private volatile WifiScanner scanner;
    /**
     * Id of the job the screen waits on; overwritten by every loaded or newly observed job, and
     * results of other jobs are ignored.
     */
    private String jobId;

    public WifiListPresenter(CameraService cameraService, long cameraId) {
        // Bound to the looper of the constructing thread, so delayed polls run on that thread.
        this.handler = new Handler(Looper.myLooper());
        this.disposables = new CompositeDisposable();
        this.cameraService = cameraService;
        this.cameraId = cameraId;
        this.wifiService = M2Application.getInstance().getStatusManager();
        this.jobRepository = JobRepositoryProvider.WIFI_JOBS;
    }

    public void setWifiEnabled(final boolean enabled) {
        // On success the job is stored and polling starts; on failure the throwable's message is
        // shown as an unknown error.
        disposables.add(cameraService.setWifiEnabled(cameraId, enabled, null)
                .subscribe(new Consumer<FirmwareJob>() {
                    @Override
                    public void accept(FirmwareJob serverJob) throws Exception {
                        WifiListPresenter.this.onJobLoaded(serverJob);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        WifiListPresenter.this.onSubscribeError(throwable);
                    }
                }));
    }

    public void stopScanning() {
        if (scanner != null) {
            scanner.stop();
        }
    }

    @Override
    public void detachView() {
        super.detachView();

        // clear disposes every subscription but leaves the container usable, so a later attachView
        // can add new ones.
        disposables.clear();

        // Passes jobId as it is, which is null if no job was ever started.
        jobRepository.removeJob(jobId);

    }

    @Override
    public void attachView(final WifiListView mvpView) {
        super.attachView(mvpView);

        // Cancelled and completed jobs are filtered out, so only jobs in progress become current.
        // flatMap keeps earlier job streams subscribed, so updates of older jobs still arrive and
        // are told apart by id in onWifiJobUpdate.
        disposables.add(jobRepository.observeJobs(cameraId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<FirmwareJob>() {
                    @Override
                    public boolean test(FirmwareJob serverJob) throws Exception {
                        return !serverJob.isCanceled() && !serverJob.isCompleted();
                    }
                })
                .flatMap(new Function<FirmwareJob, Publisher<WifiJob>>() {
                    @Override
                    public Publisher<WifiJob> apply(FirmwareJob firmwareJob) throws Exception {
                        return WifiListPresenter.this.createWifiJobFlowable(firmwareJob);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WifiJob>() {
                    @Override
                    public void accept(WifiJob wifiJob) throws Exception {
                        WifiListPresenter.this.onWifiJobUpdate(wifiJob);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "subscribeToWifiJobs()::Failed: " + throwable.getMessage());
                    }
                }));

        // Each connected-status emission updates both the enabled toggle and the connected-network
        // display.
        disposables.add(M2Application.getInstance().getStatusManager().observeWifiStatus(cameraId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WifiStatus>() {
                    @Override
                    public void accept(WifiStatus wifiStatus) throws Exception {
                        onStatusLoaded(wifiStatus);
                    }
                }));
    }

    public void connectNetwork(final WifiStatus network) {
        // Connects to a known network by its id; any failure shows the generic connect error
        // without the throwable's message.
        disposables.add(cameraService.connectToNetwork(cameraId, network.getNetworkId())
                .subscribe(new Consumer<FirmwareJob>() {
                    @Override
                    public void accept(FirmwareJob serverJob) throws Exception {
                        WifiListPresenter.this.onJobLoaded(serverJob);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        WifiListPresenter.this.onConnectError(throwable);
                    }
                }));
    }

    public void connectWithPassword(final WifiStatus network, final String password) {
        disposables.add(cameraService.connectWithPassword(cameraId, network.getSsid(), password)
                .subscribe(new Consumer<FirmwareJob>() {
                    @Override
                    public void accept(FirmwareJob serverJob) throws Exception {
                        WifiListPresenter.this.onJobLoaded(serverJob);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        WifiListPresenter.this.onPasswordError(throwable);
                    }
                }));
    }

    public void startScanning() {
        // Stops the previous scanner first so only one scanner publishes results at a time.
        stopScanning();

        this.scanner = new WifiScanner(cameraService, cameraId,
                (networks, completed) -> WifiListPresenter.this.publishNetworks(networks, completed));

        ThreadUtils.runInBackground(this.scanner);
    }

    private void onStatusLoaded(WifiStatus wifiStatus) throws Exception {
        if (isViewAttached()) {
            getView().onStatusChanged(wifiStatus.isWifiEnabled());
            getView().onConnectedNetworkUpdate(wifiStatus);
        }
    }

    /**
     * Runs these steps before returning the job's stream: it makes the job current, starts the
     * poll timer and shows loading.
     */
    private Publisher<WifiJob> createWifiJobFlowable(FirmwareJob newJob) throws Exception {
        this.jobId = newJob.getId();

        Logger.debug(TAG, "getNewJobsFlowable()::New Job = " + jobId);

        scheduleJobPoll();
        showLoading();

        return jobRepository.observeJob(cameraId, jobId);
    }

    private void onStatusUpdate(WifiStatus wifiStatus) throws Exception {
        if (isViewAttached()) {
            getView().onConnectedToNetwork(wifiStatus);
        }
    }

    private void onSubscribeError(Throwable throwable) throws Exception {
        showErrorMessage(throwable.getMessage());
    }

    private void onConnectError(Throwable throwable) throws Exception {
        showNetworkError();
    }

    private void onPasswordError(Throwable throwable) throws Exception {
        showNetworkError();
    }

    /**
     * A completed job cancels the poll even when it is not the current job. An unfinished job
     * restarts the 15-second timer, so a poll fires only after 15 seconds without an update.
     */
    private void onWifiJobUpdate(WifiJob wifiJob) {
        Logger.debug(TAG, "onServerJobUpdate()::" + wifiJob);

        if (wifiJob.isCompleted()) {
            cancelScheduledPoll();

            boolean sameJob = wifiJob.getId().equals(this.jobId);

            if (sameJob) {
                checkJobResult(wifiJob);
            }
        } else {
            scheduleJobPoll();
        }
    }

    private void onForgetError(Throwable throwable) {
        if (isViewAttached()) {
            getView().onForgetError(throwable);
        }
    }

    private void onJobLoaded(FirmwareJob serverJob) {
        jobRepository.addJob(serverJob);

        this.jobId = serverJob.getId();
        scheduleJobPoll();
    }

    private void pollWifiJob() {
        jobRepository.refreshJob(cameraId, jobId);
    }

    // Re-polls the current job if no final update arrives in time
    private void scheduleJobPoll() {
        // Cancelling first leaves at most one pending poll.
        cancelScheduledPoll();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiListPresenter.this.pollWifiJob();
            }
        }, WIFI_JOB_TIMEOUT);
    }

    private void cancelScheduledPoll() {
        // A null token removes every callback and message on this handler, which is only used for
        // job polls.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A job with null status details is only logged and gives no feedback to the view; a job that
     * is none of the three types is ignored.
     */
    private void checkJobResult(WifiJob wifiJob) {
        if (wifiJob.getStatusDetails() == null) {
            Logger.warn(TAG, "checkJobResult()::Status details are null");
            return;
        }

        if (wifiJob.isEnableJob()) {
            handleEnableJob(wifiJob);
        } else if (wifiJob.isConnectJob()) {
            handleConnectJob(wifiJob);
        } else if (wifiJob.isCredentialsJob()) {
            handleCredentialsJob(wifiJob);
        }
    }

    private void showLoading() {
        if (isViewAttached()) {
            getView().showLoading();
        }
    }

    private void publishNetworks(List<WifiStatus> networks, boolean completed) {
        // Changes the scanner's list in place before the view receives it.
        removeCurrentNetwork(networks);

        if (isViewAttached()) {
            getView().onWifiListFetched(networks, completed);
        }
    }

    private void handleConnectJob(WifiJob wifiJob) {
        // On success the connection status is fetched again; a failure is reported only while this
        // job is still current.
        if (wifiJob.getStatusDetails().isSuccess()) {
            subscribeStatusUpdates(wifiJob);
        } else if (wifiJob.getId().equals(jobId)) {
            handleJobStatus(wifiJob);
        }
    }

    private void handleCredentialsJob(WifiJob wifiJob) {
        if (wifiJob.getStatusDetails().isSuccess()) {
            subscribeStatusUpdates(wifiJob);
        } else if (wifiJob.getId().equals(jobId)) {
            handleJobStatus(wifiJob);
        }
    }

    private void subscribeStatusUpdates(WifiJob wifiJob) {
        disposables.add(wifiService.fetchWifiStatus(cameraId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<WifiStatus>() {
                            @Override
                            public void accept(WifiStatus wifiStatus) throws Exception {
                                WifiListPresenter.this.onStatusUpdate(wifiStatus);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                WifiListPresenter.this.onSubscribeError(throwable);
                            }
                        })
        );
    }

    private void handleJobStatus(WifiJob wifiJob) {
        if (!wifiJob.getId().equals(this.jobId)) {
            return;
        }

        // Codes are compared ignoring case. An unknown code gives connect jobs the generic connect
        // error, and other jobs the job's detail message.
        String statusCode = wifiJob.getStatusDetails().getCode();
        if (statusCode.equalsIgnoreCase("camera.disableOnlyConnection")) {
            showDisableOnly();
        } else if (statusCode.equalsIgnoreCase("input.error")) {
            showInputError(wifiJob.getParams().getNetworkId(), wifiJob.getStatusDetails().getMessage());
        } else if (statusCode.equalsIgnoreCase("wifi.connectFailure")) {
            showErrorMessage(wifiJob.getStatusDetails().getMessage());
        } else if (wifiJob.isConnectJob()) {
            showNetworkError();
        } else {
            showErrorMessage(wifiJob.getStatusDetails().getMessage());
        }
    }

    private void handleEnableJob(WifiJob wifiJob) {
        if (wifiJob.getStatusDetails().isSuccess()) {
            onEnableSuccess(wifiJob);
        } else if (wifiJob.getId().equals(jobId)) {
            handleJobStatus(wifiJob);
        }
    }

    private void onEnableSuccess(WifiJob wifiJob) {
        // Resets the cached status and then reports the enabled flag that the job asked for, not a
        // freshly fetched one.
        wifiService.resetWifiStatus(cameraId);

        if (isViewAttached()) {
            getView().onStatusChanged(wifiJob.getParams().isEnabled());
        }
    }

    private void showDisableOnly() {
        if (isViewAttached()) {
            getView().onNoMobileConnectionError();
        }
    }

    private void showDisconnected() {
        if (isViewAttached()) {
            getView().onDisconnectedFromNetwork();
        }
    }

    private void showInputError(String networkId, String error) {
        if (isViewAttached()) {
            getView().onConnectToUnknownNetworkError(networkId, error);
        }
    }

    private void showErrorMessage(String message) {
        if (isViewAttached()) {
            getView().onUnknownError(message);
        }
    }

    private void showNetworkError() {
        if (isViewAttached()) {
            getView().onConnectError();
        }
    }

    private void removeCurrentNetwork(List<WifiStatus> networks) {
        // Nothing is removed unless the camera is connected. The SSID is matched exactly and
        // case-sensitively, and only the first match is removed; for example, when connected to
        // "Home", the list [Office, Home] becomes [Office].
        WifiStatus currentStatus = wifiService.getWifiStatus(cameraId);
        if (!currentStatus.isConnected()) {
            return;
        }

        for (int i = 0; i < networks.size(); i++) {
            WifiStatus network = networks.get(i);
            if (!network.getSsid().equals(currentStatus.getSsid())) {
                continue;
            }

            // take over the network id from the scan result when the current status has none
            if (TextUtils.isEmpty(currentStatus.getNetworkId())) {
                wifiService.setNetworkId(cameraId, network.getNetworkId());
            }
            networks.remove(i);
            break;
        }
    }

    public void forgetNetwork(final WifiStatus data) {

        // Completion shows the disconnected state on the main thread, and an error goes to the
        // view's forget-error handler.
        this.disposables.add(cameraService.forgetNetwork(cameraId, data.getNetworkId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {

                    @Override
                    public void run() throws Exception {
                        WifiListPresenter.this.showDisconnected();
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        WifiListPresenter.this.onForgetError(throwable);
                    }

                })
        );

    }
}
