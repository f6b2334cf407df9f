/*
 * Drives the doorbell setup as a chain of async steps whose outcomes go to a WizardListener.
 * configure reads the zone and camera ids, then fetchCredentials loads subscription slots, user
 * and device types from the cloud. It checks doorbell support, gathers default and cloud
 * credentials, and then scans for doorbell hotspots. Connecting to a hotspot fetches the
 * doorbell's network interfaces. connectToWifi then sends the chosen WiFi to the doorbell, and the
 * wizard either adds a new camera to the cloud or waits for a known camera to come online. The
 * flags connecting, idle and addingCamera guard against starting steps twice, and release disposes
 * every subscription.
 */
package doorbell.wizard;

import android.content.Context;
import android.net.Network;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import sdk.camera.impl.contract.AccessTokenProvider;
import cloud.prinono.CameraApiClient;
import cloud.prinono.CloudLinkImpl;
import app.camera.sdk.cloud.link.data.AddCameraBody;
import app.camera.sdk.cloud.link.data.AddCameraResponse;
import app.camera.sdk.cloud.link.data.CameraStatus;
import modules.camera.mobile.cloud.link.model.CloudCredentials;
import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import app.log.Logger;
import modules.camera.mobile.doorbell.data.VisibleWifi;
import modules.camera.mobile.doorbell.device.CameraApi;
import modules.camera.mobile.doorbell.device.CameraConfiguration;
import camera.wifi.CameraWifiImpl;
import modules.camera.mobile.hotspot.HotspotClient;
import modules.camera.mobile.hotspot.HotspotManagerImpl;
import modules.camera.mobile.hotspot.connection.ConnectionCallback;
import modules.camera.mobile.hotspot.scan.HotspotScanCallback;
import sdk.util.ErrorHelper;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.HttpException;

/**
 * Doorbell wizard: connects the doorbell to a WiFi network and adds it to the cloud account.
 */
public class DoorbellWizardImpl extends WizardBase {

    private static final String LOG_TAG = "DoorbellWizardImpl";
    /**
     * Regex the hotspot scan matches, so an SSID such as "Doorbell-AB12" qualifies. It is passed
     * to HotspotManagerImpl.
     */
    private static final String SSID_PATTERN = "Doorbell-([A-Z0-9]*)";
    /**
     * Used both as the number of empty scans that are retried and as the retry count for fetching
     * interfaces.
     */
    private static final int MAX_SCAN_RETRIES = 5;

    /**
     * Counts consecutive empty scans. It is reset when a result goes to the listener and when
     * startAddingCamera begins a new scan.
     */
    private final AtomicInteger scanAttempts = new AtomicInteger(0);
    /**
     * True while a hotspot connection is being handled, so repeated onConnected callbacks act only
     * once. It is cleared on disconnect and in resetConnection.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * True when no run is active. onConnected claims it before fetching interfaces, and
     * notifyError gives it back.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CameraApiClient cloudLink;
    private final WizardListener listener;
    private final HotspotClient hotspotClient;

    /**
     * Set by checkSubscription from the zipped cloud data, then filled with default and cloud
     * credentials that pick which credentials CameraWifiImpl uses.
     */
    private CameraConfiguration configuration;
    /**
     * Doorbell API bound to one set of credentials. It is replaced in startAddingCamera and
     * retryWithNewApi, and it is null until startAddingCamera runs, so connectToWifi and
     * scanNetworks need that first.
     */
    private CameraApi networkApi;
    /**
     * Interfaces read from the doorbell; addCamera sends them with the add request.
     */
    private List<AddCameraBody.NetworkInterface> interfaces;

    private String cameraName;

    // zone
    private long zoneId;

    // exist camera
    private boolean hasCameraId;
    /**
     * Set by configure. With an id of 0 or more, the camera already exists and is waited on rather
     * than added.
     */
    private long cameraId;

    /**
     * True once default credentials are in use. It tells retryWithNewApi whether a fallback to the
     * defaults remains, and notifyError clears it.
     */
    private boolean addingCamera;

    public DoorbellWizardImpl(@NonNull Context context,
                              @NonNull WizardListener listener,
                              @NonNull AccessTokenProvider accessTokenProvider,
                              @NonNull String baseUrl) {
        this.listener = listener;
        // The access token is read once, here, and sent as a bearer token with a 185-second read
        // timeout.
        cloudLink = new CloudLinkImpl(baseUrl,
                                      accessTokenProvider.getAccessToken(),
                                      "application/json",
                                      CloudLinkImpl.TIMEOUT_SECONDS);

        hotspotClient = new HotspotManagerImpl(context,
                                               SSID_PATTERN,
                                               new HotspotScanCallback() {
                                                   @Override
                                                   public void onScanResult(List<CameraHotspot> hotspots) {

                                                       // An empty result scans again while the counter is 0
                                                       // to 4, so up to five retries. The sixth empty
                                                       // result, or any non-empty one, resets the counter
                                                       // and goes to the listener.
                                                       if (hotspots.isEmpty() &&
                                                               scanAttempts.getAndIncrement() < MAX_SCAN_RETRIES) {
                                                           Logger.debug(LOG_TAG,
                                                                    "onScanResult()::No hotspots. Retrying...");
                                                           hotspotClient.startScan();
                                                       } else {
                                                           scanAttempts.set(0);
                                                           listener.onHotspotsFound(hotspots);
                                                       }
                                                   }
                                               },
                                               new ConnectionCallback() {
                                                   @Override
                                                   public void onDisconnected() {
                                                       connecting.set(false);
                                                   }

                                                   @Override
                                                   public void onConnected(Network network) {
                                                       // Only the first onConnected after a disconnect
                                                       // passes. idle then starts the interface fetch at
                                                       // most once per run, even if connecting is cleared
                                                       // in between.
                                                       if (connecting.compareAndSet(false, true)) {
                                                           if (idle.getAndSet(false)) {
                                                               fetchNetworkInterfaces();
                                                           } else {
                                                               Logger.warn(LOG_TAG,
                                                                        "OnConnectedToHotspotListener::onConnected()::The process has already started");
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onUnavailable() {
                                                       // do nothing
                                                   }
                                               });
    }

    /**
     * Called after loading interfaces from the Doorbell
     */
    private void onNetworkInterfacesLoaded(List pNetworkInterfaces) throws Exception {
        // Converts the raw interface records into the form used by the add-camera request before
        // telling the listener the doorbell is connected.
        interfaces = AddCameraBody.toNetworkInterfaces(pNetworkInterfaces);
        listener.onDeviceConnected();
    }

    /**
     * Called in case of load interfaces error
     */
    private void onNetworkInterfacesFailed(Throwable throwable) throws Exception {
        Logger.exception(LOG_TAG, "getNetworkInterfaces()::Failed", throwable);
        // Runs after the fetch retries are used up; retryWithNewApi may still fall back to default
        // credentials before an error is reported.
        retryWithNewApi();
    }

    private SingleSource<CloudCredentials> checkSubscription(CameraConfiguration configuration) throws Exception {
        // Stored before the checks, so later steps can read it even when this step fails.
        this.configuration = configuration;
        // Either error ends the chain here, and onCredentialsFailed reports it.
        try {
            // A device type id of -1 is reported as a subscription without doorbell support, code
            // 6.
            if (configuration.getDeviceTypeId() == -1) {
                return Single.error(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(),
                                                                             6,
                                                                             MobileSdkError.Product.DOORBELL.value(),
                                                                             MobileSdkError.Operation.DEVICE_TYPES_A.value(),
                                                                             "Your subscription does not support the Video Doorbell. Contact your reseller to upgrade your subscription."));
            }
        } catch (IllegalStateException e) {
            // getDeviceTypeId can throw IllegalStateException; its message becomes a code 1 error.
            return Single.error(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_1.value(),
                                                                         1,
                                                                         MobileSdkError.Product.DOORBELL.value(),
                                                                         MobileSdkError.Operation.DEVICE_TYPES.value(),
                                                                         e.getMessage()));
        }
        return cloudLink
                .api()
                .getDefaultCredentials(configuration.getDeviceTypeId());
    }

    private SingleSource<CloudCredentials> applyDefaultCredentials(CloudCredentials credentials) throws Exception {
        // apply default credentials to the configuration and then try to load credentials from cloud
        configuration.setDefaultUsername(credentials.getUsername());
        configuration.setDefaultPassword(credentials.getPassword());
        // For a known camera, its cloud credentials are fetched. If that fails, or if the camera
        // is new, empty credentials are passed on so the chain still completes.
        return hasCameraId ? cloudLink
                .api()
                .getCameraCredentials(cameraId)
                .onErrorReturnItem(new CloudCredentials()) : Single.just(new CloudCredentials());
    }

    private void applyCloudCredentials(CloudCredentials credentials) throws Exception {
        configuration.setCloudUsername(credentials.getUsername());
        configuration.setCloudPassword(credentials.getPassword());
        // all credentials are ready
        startAddingCamera();
    }

    private void onCredentialsFailed(Throwable throwable) throws Exception {
        // Errors already of the SDK type pass through unchanged; any other error becomes code 15
        // with the original message.
        notifyError(throwable instanceof MobileSdkError ? (MobileSdkError) throwable : MobileSdkErrorFactory.withMessage(15,
                                                                     throwable.getMessage()));
    }


    private SingleSource<CameraStatus> fetchCameraIfConnected(final long cameraId, Boolean connected) throws Exception {
        // false means the cloud ping never succeeded after leaving the hotspot, and that is
        // reported as code 15.
        if (connected) {
            return cloudLink.api().getCameraStatus(cameraId);
        }
        return Single.error(MobileSdkErrorFactory
                                    .fromCode(15));
    }

    /**
     * will be called after successful camera status check request
     */
    private void onCameraStatus(final long cameraId, CameraStatus cameraStatus) throws Exception {
        onStatusReceived(cameraId, cameraStatus);
    }

    /**
     * will be called in case of any errors during waiting for camera
     */
    private void onCameraFetchError(final long cameraId, Throwable throwable) throws Exception {

        // Checked in order: SDK errors as they are, then HTTP 504 as code 14, then code 1 for the
        // rest. All go through reportError, which may remove a newly added camera.
        if (throwable instanceof MobileSdkError) {
            // reuse network error
            reportError(cameraId,
                        (MobileSdkError) throwable);
        } else if (throwable instanceof HttpException && ((HttpException) throwable).code() == 504) {
            reportError(cameraId,
                        MobileSdkErrorFactory.fromCode(14));
        } else {
            reportError(cameraId,
                        MobileSdkErrorFactory.fromCode(1));
        }
    }

    /**
     * Run on an io thread by configure: it leaves any hotspot, clears the connecting flag and
     * restarts the credential chain.
     */
    private void resetConnection() {
        hotspotClient.disconnect();
        connecting.set(false);
        fetchCredentials();
    }

    @Override
    public void release() {
        // clear disposes the current subscriptions but keeps the container open, so later add
        // calls still register.
        disposables.clear();
        hotspotClient.release();
    }

    @Override
    public void connectToWifi(WifiNetwork wifiNetwork, String cameraName) {
        this.cameraName = cameraName;
        // fetchInfo runs only after the doorbell accepts the network.
        disposables.add(networkApi
                                .addNetwork(wifiNetwork)
                                .andThen(networkApi.fetchInfo())
                                .subscribe(this::onWifiConnected, this::onWifiConnectError));
    }

    private void onWifiConnected(String shownWifiName) throws Exception {
        Logger.info(LOG_TAG, "setNetworkInterfaces()::Connected WiFi:" + shownWifiName);
        retryAfterWifi();
    }

    private void onWifiConnectError(Throwable throwable) throws Exception {
        Logger.error(LOG_TAG,
                 "setNetworkInterfaces()::Failed:" + throwable.getMessage());
        // A socket error here is treated like success, and the flow moves on to the cloud step.
        if (throwable instanceof SocketException) {
            retryAfterWifi();
        } else {
            notifyError(MobileSdkErrorFactory
                                        .withMessage(1,
                                           "Failed to connect Doorbell to WiFi"));
        }
    }

    @Override
    public void connectHotspot(CameraHotspot cameraHotspot) {
        hotspotClient.connect(cameraHotspot);
    }

    @Override
    public void disconnect() {
        // Also clears connecting, so the next onConnected is handled.
        hotspotClient.disconnect();
        connecting.set(false);
    }

    /**
     * Called with the WiFi networks visible to the doorbell.
     */
    private void onVisibleWifis(List<VisibleWifi> visibleWifis) throws Exception {
        List<WifiNetwork> result = new ArrayList<>();
        Set<String> ssids = new HashSet<>();
        // Keeps the first entry for each SSID in list order. Two "Home" entries, for example,
        // yield one network with the first entry's encryption and signal.
        for (VisibleWifi wifi : visibleWifis) {
            if (ssids.add(wifi.getSsid())) {
                result.add(new WifiNetwork(wifi.getSsid(),
                                           wifi.getEncryption(),
                                           wifi.getSignalStrength()));
            }
        }
        listener.onWifiNetworksFound(result);
    }

    private void retryAfterWifi() {
        // Leaves the doorbell hotspot first, because pingWhenHotspotReady waits until that
        // connection is gone.
        hotspotClient.disconnect();
        if (hasCameraId) {
            waitForCamera(cameraId);
        } else {
            addCamera();
        }
    }


    private void handleStatusError(long cameraId, CameraStatus status) {
        int errorCode;
        // Maps the cloud status to a code: WiFi incorrect or unknown gives 12, lookupError gives
        // 1, server errorOnConnect gives 13, and anything else gives 1.
        if (status.wifiStatus.equals("incorrect") || status.wifiStatus.equals("unknown")) {
            // handle cloud error case
            errorCode = 12;
        } else if (status.wifiStatus.equals("lookupError")) {
            // handle cloud error case
            errorCode = 1;
        } else if (status.serverStatus.equals("errorOnConnect")) {
            errorCode = 13;
        } else {
            errorCode = 1;
        }
        MobileSdkError error = MobileSdkErrorFactory.fromCode(errorCode);
        reportError(cameraId, error);
    }

    private void reportError(final long cameraId, MobileSdkError error) {
        // delete the newly added camera from the cloud; a failed removal is dropped, and the error
        // below is the one reported
        if (!hasCameraId) {
            // Only a newly added camera is removed. A camera id given through configure stays in
            // the account.
            disposables.add(cloudLink
                                    .api()
                                    .removeCamera(cameraId)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> { }, throwable -> { }));
        }
        notifyError(error);
    }

    private void onStatusReceived(long cameraId, CameraStatus status) {
        // online passes the id to the listener; any other status is mapped to an error.
        if (status.online) {
            listener.onCameraReady(cameraId);
        } else {
            handleStatusError(cameraId, status);
        }
    }

    private void checkCameraSlots() {
        // Reached only when canAddCamera is false. No free slots gives code 7; otherwise the
        // generic code 1.
        if (!configuration.hasFreeCameraSlots()) {
            notifyError(MobileSdkErrorFactory.withMessage(7,
                                                                           "You do not have enough camera slots to add new camera to your account."));
        } else {
            notifyError(MobileSdkErrorFactory
                                        .fromCode(1));
        }
    }

    private void startAddingCamera() {
        // An existing camera uses its cloud credentials and a new one the defaults. Setting
        // addingCamera marks the defaults as in use, so retryWithNewApi does not fall back again.
        if (hasCameraId) {
            networkApi = new CameraWifiImpl(configuration.getCloudUsername(),
                                                           configuration.getCloudPassword());
        } else {
            networkApi = new CameraWifiImpl(configuration.getDefaultUsername(),
                                                           configuration.getDefaultPassword());
            addingCamera = true;
        }
        // A new camera needs the subscription to allow one more; an existing camera skips the
        // check.
        if (!configuration.canAddCamera() && !hasCameraId) {
            checkCameraSlots();
        } else {
            // Resets the scan state, so a fresh run gets five empty-scan retries and an unclaimed
            // connection.
            scanAttempts.set(0);
            connecting.set(false);
            hotspotClient.startScan();
        }
    }

    private void notifyError(MobileSdkError error) {
        // Resets the run flags, so a later hotspot connection starts a new interface fetch.
        addingCamera = false;
        idle.set(true);
        listener.onError(error);
    }

    private void retryWithNewApi() {
        // After a first failure with cloud credentials, it switches to the defaults and fetches
        // again. A failure with the defaults reports code 12 while still on the hotspot, and code
        // 4 otherwise.
        if (!addingCamera) {
            networkApi = new CameraWifiImpl(configuration.getDefaultUsername(),
                                                           configuration.getDefaultPassword());
            addingCamera = true;
            fetchNetworkInterfaces();
        } else if (hotspotClient.isConnectedToHotspot()) {
            notifyError(MobileSdkErrorFactory
                                        .fromCode(12));
        } else {
            notifyError(MobileSdkErrorFactory
                                        .fromCode(4));
        }
    }

    private void waitForCamera(long cameraId) {
        // flatMap turns a false ping result into a code 15 error, so the status request runs only
        // once the cloud is reachable.
        disposables
                .add(cloudLink
                             .pingWhenHotspotReady(hotspotClient)
                             .flatMap(connected -> fetchCameraIfConnected(cameraId, connected))
                             .subscribe(cameraStatus -> onCameraStatus(cameraId, cameraStatus),
                                        throwable -> onCameraFetchError(cameraId, throwable)));
    }

    private void addCamera() {
        // Uses cameraName from connectToWifi, zoneId from configure (-1 when absent) and the
        // interfaces read from the doorbell.
        final AddCameraBody cameraBody =
                new AddCameraBody(cameraName,
                                  configuration.getDeviceTypeId(),
                                  zoneId,
                                  true,
                                  interfaces);
        // If the ping fails, an empty AddCameraResponse is emitted instead of an error, and
        // onCameraAdded decides from its camera id.
        disposables.add(cloudLink
                                .pingWhenHotspotReady(hotspotClient)
                                .flatMap(connected -> addCameraIfConnected(cameraBody,
                                                                                      connected))
                                .subscribe(addCameraResponse -> onCameraAdded(addCameraResponse),
                                           this::onAddCameraError));
    }

    private void fetchNetworkInterfaces() {
        // Retried through RetryPolicy(5, 2000 ms). Each retry resubscribes, so a fresh request
        // goes to the doorbell.
        disposables.add(networkApi
                                .fetchNetworkInterfaces()
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .retry(new RetryPolicy(MAX_SCAN_RETRIES, 2000))
                                .subscribe(this::onNetworkInterfacesLoaded,
                                           this::onNetworkInterfacesFailed));
    }

    private void fetchCredentials() {
        // The three cloud calls combine into one CameraConfiguration. The subscription check,
        // default credentials and cloud credentials then run in sequence, and any error ends at
        // onCredentialsFailed.
        disposables.add(Single.zip(cloudLink.api().getSubscriptionSlots(),
                                   cloudLink.api().getUser(),
                                   cloudLink.api().getDeviceTypes(),
                                   CameraConfiguration::new)
                                .flatMap(this::checkSubscription)
                                .flatMap(this::applyDefaultCredentials)
                                .subscribe(this::applyCloudCredentials,
                                           this::onCredentialsFailed));
    }

    private SingleSource<AddCameraResponse> addCameraIfConnected(final AddCameraBody cameraBody,
                                              Boolean connected) throws Exception {
        if (connected) {
            return cloudLink
                    .api()
                    .addCamera(cameraBody)
                    .subscribeOn(Schedulers.io());
        }
        return Single.just(new AddCameraResponse());
    }

    /**
     * Will be called after trying to add camera to the cloud
     */
    private void onCameraAdded(AddCameraResponse response) throws Exception {
        // A negative id counts as a failed add, code 15; otherwise the new camera is polled for
        // its status.
        if (response.getCameraId() < 0) {
            notifyError(MobileSdkErrorFactory
                                        .fromCode(15));
        } else {
            waitForCamera(response.getCameraId());
        }
    }

    /**
     * Will be called in case of exceptions during camera adding
     */
    private void onAddCameraError(Throwable throwable) throws Exception {
        if (throwable instanceof HttpException) {
            // handle HTTP exception
            HttpException ex = (HttpException) throwable;
            // A 409 maps to code 5 with details from the exception. Other statuses go to
            // ErrorHelper by their code.
            if (ex.code() == 409) {
                notifyError(ErrorHelper.fromHttpException(5, ex));
            } else {
                notifyError(ErrorHelper.fromHttpCode(ex.code(),
                                                               "Failed to add camera"));
            }
        } else {
            notifyError(MobileSdkErrorFactory
                                        .withMessage(1,
                                           "Failed to add camera"));
        }
    }

    // -------------------------------------------------------------
    // Public API methods
    // -------------------------------------------------------------
    @Override
    public void configure(Map<String, String> metadata) {
        // A missing key gives -1. A value that is not a number makes parseLong throw here, on the
        // caller's thread.
        this.zoneId = metadata.containsKey("zoneId") ? Long.parseLong(metadata.get("zoneId")) : -1;
        this.cameraId = metadata.containsKey("cameraId") ? Long.parseLong(metadata.get("cameraId")) : -1;
        // A cameraId of 0 counts as existing; only negative values mean a new camera.
        this.hasCameraId = cameraId > -1;

        // The cloud work starts on an io thread, so configure returns at once.
        Schedulers.io().scheduleDirect(this::resetConnection);
    }

    @Override
    public void scanNetworks() {
        // Needs networkApi set by startAddingCamera. Failures are only logged, and the listener
        // gets nothing.
        disposables
                .add(networkApi
                             .fetchWlanDevices()
                             .subscribe(this::onVisibleWifis,
                                        throwable -> Logger.exception(LOG_TAG,
                                                                   "scanAvailableNetworks()::Failed", throwable)));
    }

}
