/*
 * Drives onboarding of a camera, from account checks to a created or verified camera record.
 * setConfiguration reads the zone, camera id and model region, then loads account data from the
 * cloud API: the full set of six requests, or a lite set of three when a model region was given.
 * Hotspots whose SSID fits the pattern are scanned and connected. Pairing then runs over a
 * connector bound to that hotspot network, after which Wi-Fi or SIM access point settings are sent
 * to the camera. Finally the hotspot is dropped and a camera is posted or an existing one is
 * polled. Shared fields written by callbacks (configuration, pairing state, connector) are read by
 * later steps, and all results reach the caller only through the listener.
 */
package brabevo.wizard;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.AccessPointName;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.SimCard;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import cloud.prinono.CameraApiClient;
import cloud.prinono.CloudLinkImpl;
import app.camera.sdk.cloud.link.data.AddCameraBody;
import app.camera.sdk.cloud.link.data.AddCameraResponse;
import app.camera.sdk.cloud.link.data.CameraStatus;
import app.camera.sdk.cloud.link.data.AccountConnectionInfo;
import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import app.log.Logger;
import modules.camera.mobile.hotspot.HotspotClient;
import modules.camera.mobile.hotspot.HotspotManagerImpl;
import modules.camera.mobile.hotspot.connection.ConnectionCallback;
import modules.camera.mobile.hotspot.scan.HotspotScanCallback;
import sdk.camera.impl.nubo.api.camera.ConnectionConfig;
import mobile.camera.sdk.nubocam.device.api.MobileNetworkConnectorFactory;
import mobile.camera.sdk.nubocam.device.api.MobileNetworkConnectorFactoryImpl;
import app.events.MobileStatus;
import mobile.camera.sdk.nubocam.device.api.data.model.NetworkTarget;
import mobile.camera.sdk.nubocam.device.api.data.model.SimSelectionRequest;
import mobile.camera.sdk.nubocam.device.api.data.model.WifiValidationResult;
import sdk.camera.impl.nubo.api.camera.rest.service.CameraServiceApi;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import sdk.camera.impl.nubo.setup.progress.SetupProgressListener;
import sdk.camera.impl.nubo.setup.mobile.state.CameraSetupState;
import camera.mobile.setup.MobileSetupFlow;
import camera.mobile.setup.MobileSetupStep;
import sdk.camera.impl.contract.AccessTokenProvider;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every asynchronous step goes into one CompositeDisposable, and getCarriers is the only public
 * method that returns data; all other outcomes, including errors, arrive through
 * SetupProgressListener callbacks.
 */
public class BrabeVoWizardImpl extends BrabeVoWizard {

    private static final String TAG = "BrabeVoWizardImpl";

    /**
     * Passed unchanged to CloudLinkImpl as its request timeout; that client decides the unit.
     */
    private static final long REQUEST_TIMEOUT = 190L;

    /**
     * Given to the hotspot manager as the SSID filter: an SSID such as NUBO_1A2B3C fits, while
     * lowercase hex letters fall outside the character class; the six characters form the one
     * capture group.
     */
    private static final String SSID_PATTERN = "NUBO_([A-F0-9]{6})";

    private static final String NOT_CONNECTED_MESSAGE = "Your device is not connected to WiFi hotspot of Example Optics BrabeVo.";
    /**
     * Bounds rescans after empty results in the scan callback: getAndIncrement lets counts 0 to 4
     * through, so at most five rescans follow the first empty scan.
     */
    private static final int MAX_SCAN_RETRIES = 5;

    /**
     * Limit and delay in milliseconds handed to RetryPolicy for Wi-Fi scan preparation in
     * refreshWifiList.
     */
    private static final int SCAN_RETRY_LIMIT = 5;
    private static final long SCAN_RETRY_DELAY_MS = 500L;
    /**
     * Pause between a successful scan preparation and the network list request.
     */
    private static final long CAMERA_DELAY_MS = 5000L;
    private static final int REFRESH_RETRY_LIMIT = 5;
    private static final long REFRESH_RETRY_DELAY_MS = 1000L;
    /**
     * Used for validating and saving Wi-Fi settings, not for camera status polling.
     */
    private static final int STATUS_RETRY_LIMIT = 10;
    private static final long STATUS_RETRY_DELAY_MS = 1500L;

    private final Context context;
    private final SetupProgressListener listener;
    private final CameraApiClient apiClient;
    private final HotspotClient hotspotManager;
    /**
     * One permit, so at most one Wi-Fi refresh runs at a time; the success handler and both
     * refresh error handlers give it back.
     */
    private final Semaphore refreshLock = new Semaphore(1);
    /**
     * Counts consecutive empty scan results; reset to zero when a result is delivered or when
     * discovery starts.
     */
    private final AtomicInteger scanRetryCount = new AtomicInteger(0);
    /**
     * Set by selectHotspot so that only the next onConnected starts pairing; clearing it there
     * keeps a later reconnect from running pairing again.
     */
    private final AtomicBoolean hotspotRequested = new AtomicBoolean();
    /**
     * True when a hotspot drop was asked for by this class, which stops onDisconnected from
     * reconnecting; onConnected sets it back to false.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Null until a hotspot connection; refreshWifiList, SIM, Wi-Fi and mobile status calls all
     * dereference it, so they need a connection first.
     */
    private CameraServiceApi mobileConnector;
    private MobileNetworkConnectorFactory mobileConnectorFactory;
    /**
     * Holds either the lite AccountConnectionInfo or the full ConnectionConfig; pairing, carrier
     * lookup and reconnect code cast it to ConnectionConfig and so need the full load.
     */
    private AccountConnectionInfo connectionConfiguration;
    /**
     * Result of the pairing flow, read for device info, carrier, SIM id and the MAC used when
     * posting a camera; disconnect clears it.
     */
    private CameraSetupState pairingConfiguration;
    /**
     * -1 when setConfiguration received no zoneId; it is then sent as is in AddCameraBody.
     */
    private long zoneId;
    private long cameraId;
    private String cameraName;
    /**
     * True when a camera id was supplied: the flow then polls that camera's status instead of
     * posting a new one, skips the completeness check and connects a single found hotspot without
     * asking.
     */
    private boolean hasCameraId;
    /**
     * Set by the first notifyError or successful notifyCameraReady; both return early afterwards,
     * so the listener gets at most one terminal result from them.
     */
    private boolean finished;
    /**
     * Defaults to "OLD" when setConfiguration has no modelRegion key; passed to getDeviceTypeLevel
     * wherever a device type level is needed.
     */
    private String modelRegion;
    private boolean hasModelRegion;

    /**
     * Builds the cloud client with the access token read once here, and the hotspot manager with
     * its scan and connection callbacks; the flow starts only when setConfiguration is called.
     */
    public BrabeVoWizardImpl(@NonNull Context context, @NonNull SetupProgressListener listener,
                             @NonNull AccessTokenProvider tokenProvider,
                             @NonNull String baseUrl) {
        this.context = context;
        this.listener = listener;
        this.apiClient = new CloudLinkImpl(baseUrl, tokenProvider.getAccessToken(), "application/json", REQUEST_TIMEOUT);
        this.hotspotManager = new HotspotManagerImpl(context, SSID_PATTERN, new HotspotScanCallback() {
            @Override
            public void onScanResult(List<CameraHotspot> hotspots) {
                // Trace: the first empty result reads 0 and rescans, leaving 1; the sixth
                // consecutive empty result reads 5, fails the test and falls to the else branch,
                // which resets the count and passes the empty list on.
                if (hotspots.isEmpty() && scanRetryCount.getAndIncrement() < MAX_SCAN_RETRIES) {
                    Logger.debug(TAG, "onScanResult()::No hotspots. Retrying...");
                    BrabeVoWizardImpl.this.hotspotManager.startScan();
                } else {
                    scanRetryCount.set(0);
                    // When re-setting up a known camera and exactly one hotspot fits, it is
                    // connected directly; two or more, or none, go to the listener to choose.
                    if (hasCameraId && hotspots.size() == 1) {
                        selectHotspot(hotspots.get(0));
                    } else {
                        listener.onHotspotsFound(hotspots);
                    }
                }
            }
        }, new ConnectionCallback() {
            @Override
            public void onConnectStarted() {

            }

            @Override
            public void onConnected(Network network) {
                Logger.info(TAG, "onConnected()::");
                // A new connection makes later unrequested drops reconnect again.
                cancelled.set(false);
                // Runs pairing only for a connection asked for by selectHotspot, and only once per
                // request because the flag is cleared atomically.
                if (hotspotRequested.compareAndSet(true, false)) {
                    startPairing(network);
                }
                // startPairing above has already set the connector when pairing was requested, so
                // this only builds one for a connection that started no pairing and found none.
                if (mobileConnector == null) {
                    mobileConnector = mobileConnectorFactory.create(context, network,
                            ((ConnectionConfig) connectionConfiguration).getRetryPolicy());
                }
                // After a reconnect with pairing already done, the listener is told again that
                // pairing is ready; the first report comes from onPairingConfigured.
                if (pairingConfiguration != null) {
                    listener.onPairingReady(pairingConfiguration.getDeviceInfo());
                }
            }

            @Override
            public void onDisconnected() {
                Logger.debug(TAG, "onDisconnected()::");
                // Drops that follow disconnect or createCamera set cancelled first and are left
                // alone; any other drop triggers a reconnect.
                if (!cancelled.get()) {
                    Logger.info(TAG, "onDisconnected()::Reconnecting...");
                    BrabeVoWizardImpl.this.hotspotManager.reconnect();
                }
            }
        });
        mobileConnectorFactory = new MobileNetworkConnectorFactoryImpl();
    }

    @Override
    public void addCamera(String mac, String name) {
        createCamera(new AddCameraBody(name, connectionConfiguration.getDeviceTypeLevel(modelRegion),
                zoneId, true, AddCameraBody.fromAddress(mac)));
    }

    @Override
    public void cancel() {
        disposables.clear();
        refreshLock.release();
    }

    @Override
    public void connect(NetworkTarget networkInterface, String cameraName) {
        this.cameraName = cameraName;
        if (networkInterface == null) {
            createCamera();
        } else if (networkInterface instanceof WifiNetwork) {
            onWifiSelected((WifiNetwork) networkInterface);
        } else {
            selectAccessPoint((AccessPointName) networkInterface);
        }
    }

    @Override
    public void selectHotspot(CameraHotspot hotspot) {
        // The flag must be set before connecting, because onConnected reads it to decide whether
        // to pair.
        hotspotRequested.set(true);
        hotspotManager.connect(hotspot);
    }

    @Override
    public void disconnect() {
        // Clearing pairing state keeps a later connection from re-reporting the old device info;
        // cancelled is set before the disconnect so onDisconnected does not reconnect.
        pairingConfiguration = null;
        cancelled.set(true);
        hotspotManager.disconnect();
    }

    @Override
    public ArrayList<Carrier> getCarriers(int options) {
        // A carrier reported by the camera is returned alone, with details resolved from the full
        // configuration. Otherwise the default carrier of the full configuration is returned, or an
        // empty list before it has loaded or when only the lite configuration was loaded.
        if (pairingConfiguration != null && pairingConfiguration.getCarrierInfo() != null && pairingConfiguration.getCarrierInfo().getCarrier() != null) {
            Carrier carrier = pairingConfiguration.getCarrierInfo().getCarrier();
            // This branch needs the full configuration, since the cast fails on the lite form.
            carrier.setDetails(((ConnectionConfig) connectionConfiguration).resolveCarrier(carrier));
            // Only an options value of 3 marks the carrier as selected; any other value returns it
            // unmarked.
            if (options == 3) {
                carrier.markAsSelected();
            }
            return new ArrayList<>(Collections.singleton(carrier));
        }
        if (connectionConfiguration instanceof ConnectionConfig) {
            // Wraps the single default carrier as a one-element list.
            return new ArrayList<>(Arrays.asList(((ConnectionConfig) connectionConfiguration).getDefaultCarrier()));
        }
        return new ArrayList<>();
    }

    @Override
    public void setConfiguration(Map<String, String> values) {
        // Values are parsed with Long.parseLong, so a non-numeric entry throws
        // NumberFormatException here and setup never starts; example: {"zoneId": "42"} gives
        // zoneId 42, cameraId -1, modelRegion "OLD" and the full load.
        zoneId = values.containsKey("zoneId") ? Long.parseLong(values.get("zoneId")) : -1;
        cameraId = values.containsKey("cameraId") ? Long.parseLong(values.get("cameraId")) : -1;
        hasModelRegion = values.containsKey("modelRegion");
        if (hasModelRegion) {
            modelRegion = values.get("modelRegion");
        } else {
            modelRegion = "OLD";
        }
        // Any id of 0 or more counts as a known camera.
        hasCameraId = cameraId > -1;
        // Setup runs on the io scheduler, so this returns at once; results arrive only through the
        // listener.
        Schedulers.io().scheduleDirect(this::startSetup);
    }

    @Override
    public void refreshWifiList() {

        // A second call while a refresh holds the permit just logs and returns, without notifying
        // the listener.
        if (!refreshLock.tryAcquire()) {
            Logger.debug(TAG, "refreshWifiList()::Already in progress...");
            return;
        }

        // Scan preparation is retried up to SCAN_RETRY_LIMIT times, 500 ms apart, then held 5 s
        // before scanning. The network list request is retried on its own, so a failed
        // preparation ends the refresh once. Each failure is reported and releases the permit in
        // its own handler. mobileConnector must already be set by a hotspot connection.
        final Disposable scanDisposable = mobileConnector.prepareWifiScan()
                .retry(new RetryPolicy(SCAN_RETRY_LIMIT, SCAN_RETRY_DELAY_MS))
                .delay(CAMERA_DELAY_MS, TimeUnit.MILLISECONDS)
                .doOnError(this::onWifiScanError)
                .andThen(mobileConnector.scanWifiNetworks()
                        .retry(new RetryPolicy(REFRESH_RETRY_LIMIT, REFRESH_RETRY_DELAY_MS))
                        .doOnError(this::onWifiVisibleError))
                .subscribeOn(Schedulers.io())
                .subscribe(networks -> {
                    this.onWifiListRefreshed(networks);
                }, throwable -> { });

        disposables.add(scanDisposable);
    }

    private void selectAccessPoint(AccessPointName apn) {
        // Sends the access point to the SIM found during pairing, marked "Auto" or "Confirmed" by
        // the APN's own flag; on success onSimCard continues to the mobile status check and then
        // camera creation.
        disposables.add(mobileConnector.updateSim(
                pairingConfiguration.getSimCard().getSimId(),
                new SimSelectionRequest(apn, apn.isAutoSelect() ? "Auto" : "Confirmed"))
                .doOnError(this::onSimUpdateError)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onSimCard, this::onAccessPointError));
    }

    private void onWifiSelected(WifiNetwork wifi) {
        // Wi-Fi selection needs no further steps than the connection itself.
        connectToWifi(wifi);
    }

    private void connectToWifi(WifiNetwork wifi) {
        // Only the save is retried, so an invalid password is not validated again. Success runs
        // createCamera() with no arguments, which drops the hotspot.
        disposables.add(mobileConnector.validateWifi(wifi)
                .retry(new RetryPolicy(STATUS_RETRY_LIMIT, STATUS_RETRY_DELAY_MS))
                .doOnError(this::onWifiValidateError)
                .flatMapCompletable(val -> validateNetwork(wifi, val))
                .subscribeOn(Schedulers.io())
                .subscribe(this::createCamera, this::onValidationError));
    }

    private void loadConnectionConfiguration() {
        // The config is built only when all six requests succeed. The first failure ends the zip
        // and is reported by that request's own handler, so the error consumer has nothing left
        // to do.
        final Disposable disposable = Single.zip(
                apiClient.api().getDeviceTypes()
                        .doOnError(this::onDeviceTypesError),
                apiClient.api().getSubscriptionSlots()
                        .doOnError(this::onSubscriptionSlotsError),
                apiClient.api().getSubscriptionCapabilities()
                        .doOnError(this::onCapabilitiesError),
                apiClient.api().getCarriers()
                        .doOnError(this::onCarriersError),
                apiClient.api().getCameraSecret()
                        .doOnError(this::onCameraSecretError),
                apiClient.api().getAccountSecret()
                        .doOnError(this::onAccountSecretError),
                ConnectionConfig::new
        ).subscribeOn(Schedulers.io())
                .subscribe(this::onConnectionConfigured, throwable -> { });
        disposables.add(disposable);
    }

    private void loadLiteConfiguration() {
        // Only the three account-check requests run, so the lite configuration has no carriers or
        // secrets and ends in validateConfiguration without a hotspot scan.
        final Disposable disposable = Single.zip(
                apiClient.api().getDeviceTypes()
                        .doOnError(this::onDeviceTypesLiteError),
                apiClient.api().getSubscriptionSlots()
                        .doOnError(this::onSubscriptionSlotsLiteError),
                apiClient.api().getSubscriptionCapabilities()
                        .doOnError(this::onCapabilitiesLiteError),
                AccountConnectionInfo::new
        ).subscribeOn(Schedulers.io())
                .subscribe(this::onLiteConfigured, throwable -> { });
        disposables.add(disposable);
    }

    private boolean isSocketError(Throwable throwable) {
        // Looks one level deep: an IOException whose cause is a SocketException returns true, but
        // a SocketException wrapped twice returns false.
        return throwable instanceof SocketException || throwable.getCause() instanceof SocketException;
    }

    private void startSetup() {
        // The lite path leaves any current hotspot connection alone; the full path drops it before
        // the cloud requests.
        if (hasModelRegion) {
            loadLiteConfiguration();
        } else {
            hotspotManager.disconnect();
            loadConnectionConfiguration();
        }
    }

    private void startPairing(Network network) {
        // Needs the full configuration for both the retry policy and the setup flow; the connector
        // built here replaces any earlier one.
        mobileConnector = mobileConnectorFactory.create(context, network,
                ((ConnectionConfig) connectionConfiguration).getRetryPolicy());
        final MobileSetupStep setupFlow = new MobileSetupFlow((ConnectionConfig) connectionConfiguration);
        // A successful flow stores its state in onPairingConfigured; failures go to
        // onPairingError.
        final Disposable disposable = setupFlow.startSetup(mobileConnector, listener)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onPairingConfigured, this::onPairingError);
        disposables.add(disposable);
    }

    private void fetchMobileStatus() {
        // RetryPolicy gets 10 and 1000, the same values as the status limits above. Failures pass
        // first through onMobileStatusError and then end in onMobileStatusFailure.
        final Disposable disposable = mobileConnector.getMobileStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(new RetryPolicy(10, 1000))
                .doOnError(this::onMobileStatusError)
                .subscribe(this::onMobileStatus, this::onMobileStatusFailure);
        disposables.add(disposable);
    }

    private void createCamera() {
        // cancelled is set before disconnecting, so the resulting drop is not answered with a
        // reconnect while the cloud step runs.
        cancelled.set(true);
        hotspotManager.disconnect();
        if (hasCameraId) {
            fetchCameraStatus(cameraId);
        } else {
            buildAndCreateCamera();
        }
    }

    private void createCamera(AddCameraBody body) {
        // When pingWhenHotspotReady emits false, no camera is posted and createCameraIfConnected
        // reports the missing server connection. Each failure is reported by its own handler.
        final Disposable disposable = apiClient.pingWhenHotspotReady(hotspotManager)
                .doOnError(this::reportPingError)
                .flatMap(connected -> createCameraIfConnected(body, connected))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onCameraCreated((AddCameraResponse) response), throwable -> { });
        disposables.add(disposable);
    }

    private void buildAndCreateCamera() {
        // The MAC is empty when pairing gave no mobile info, and the name falls back to "My
        // BrabeVo" when none was given.
        String mac = pairingConfiguration != null && pairingConfiguration.getMobileInfo() != null ?
                pairingConfiguration.getMobileInfo().getMac() : "";
        final AddCameraBody body = new AddCameraBody(
                TextUtils.isEmpty(cameraName) ? "My BrabeVo" : cameraName,
                connectionConfiguration.getDeviceTypeLevel(modelRegion),
                zoneId, true, AddCameraBody.fromAddress(mac));
        createCamera(body);
    }

    private void fetchCameraStatus(long cameraId) {
        // Waits until pingWhenHotspotReady emits; false becomes a code 15 error. A ping failure
        // goes through notifyError and sets finished, so later errors in this chain are dropped.
        final Disposable disposable = apiClient.pingWhenHotspotReady(hotspotManager)
                .doOnError(this::handlePingError)
                .flatMap(connected -> fetchStatusIfConnected(cameraId, connected))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onCameraStatus(cameraId, response),
                        this::onCameraStatusError);
        disposables.add(disposable);
    }

    private CompletableSource validateNetwork(final WifiNetwork wifi, WifiValidationResult result)
            throws Exception {
        return validateWifiNetwork(wifi, result);
    }

    private Completable validateWifiNetwork(@NonNull WifiNetwork wifi, WifiValidationResult result) {
        // A failed save is retried and reported by onWifiSavedError. An invalid result is
        // returned as an error, which onValidationError in connectToWifi reports once.
        if (result.isValid()) {
            return mobileConnector.saveWifi(wifi)
                    .subscribeOn(Schedulers.io())
                    .retry(new RetryPolicy(STATUS_RETRY_LIMIT, STATUS_RETRY_DELAY_MS))
                    .doOnError(this::onWifiSavedError);
        } else {
            return Completable.error(new IOException(result.toString()));
        }
    }

    private void onMobileStatus(MobileStatus mobileInfo)
            throws Exception {
        createCamera();
    }

    private void onMobileStatusFailure(Throwable throwable) {
        Logger.error(TAG, "onMobileStatusError: " + throwable.getClass(), throwable);
        // Unlike isSocketError, this checks no cause: only a bare SocketException goes on to
        // camera creation, and every other failure ends with code 13.
        if (throwable instanceof SocketException) {
            createCamera();
        } else {
            postError(MobileSdkErrorFactory.fromCode(13));
        }
    }

    private void onCameraCreated(AddCameraResponse response)
            throws Exception {
        // A negative id stops the flow here without any listener call; otherwise the new camera's
        // status is polled.
        if (response.getCameraId() >= 0) {
            fetchCameraStatus(response.getCameraId());
        }
    }

    private SingleSource createCameraIfConnected(final AddCameraBody body, Boolean connected)
            throws Exception {
        if (connected) {
            return apiClient.api().addCamera(body)
                    .doOnError(this::onPostCamerasError);
        } else {
            // A missing server connection becomes an error, reported to the listener.
            return Single.error(MobileSdkErrorFactory.fromCode(15))
                    .doOnError(this::onPostCamerasError);
        }
    }

    private SingleSource<CameraStatus> fetchStatusIfConnected(final long cameraId, Boolean connected)
            throws Exception {
        if (connected) {
            return apiClient.api().getCameraStatus(cameraId)
                    .doOnError(this::onStatusPollError);
        } else {
            return Single.error(MobileSdkErrorFactory.fromCode(15));
        }
    }

    private void onCameraStatus(long cameraId, CameraStatus status)
            throws Exception {
        notifyCameraReady(cameraId, status);
    }

    private void onCameraStatusError(Throwable throwable)
            throws Exception {
        // notifyError keeps only the first error, so a MobileSdkError is delivered unchanged and
        // the wrapped form that follows is dropped; other throwables are wrapped with the
        // status-poll operation.
        if (throwable instanceof MobileSdkError) {
            notifyError((MobileSdkError) throwable);
        }
        notifyError(MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.STATUS_POLL.value(), MobileSdkError.Version.VERSION_1.value()));
    }

    private void onLiteConfigured(AccountConnectionInfo configuration)
            throws Exception {
        connectionConfiguration = configuration;
        validateConfiguration(true);
    }

    private void onConnectionConfigured(ConnectionConfig configuration)
            throws Exception {
        // The full form is stored only here and in onLiteConfigured, replacing any earlier
        // configuration.
        connectionConfiguration = configuration;
        validateConfiguration(false);
    }

    private void validateConfiguration(boolean lite) {
        // Checks run in this order, and the first failing one posts its error and stops: device
        // type missing for the region, then no free slots, then no cloud camera capability.
        if (connectionConfiguration.getDeviceTypeLevel(modelRegion) == -1) {
            postError(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(),
                    6,
                    MobileSdkError.Product.BRABEVO.value(), MobileSdkError.Operation.DEVICE_TYPES_A.value(),
                    "Your subscription does not support the BrabeVo. Contact your reseller to upgrade your subscription."));
        } else if (!connectionConfiguration.hasFreeSlots()) {
            postError(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(),
                    7,
                    MobileSdkError.Product.BRABEVO.value(), MobileSdkError.Operation.SUBSCRIPTION_CAMERA_SLOTS_A.value(),
                    "You do not have enough camera slots to add new camera to your account. Please contact your reseller to upgrade your subscription."));
        } else if (!connectionConfiguration.canAddCloudCamera()) {
            postError(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(),
                    7,
                    MobileSdkError.Product.BRABEVO.value(), MobileSdkError.Operation.SUBSCRIPTION_CAPABILITIES_A.value(),
                    "Your subscription does not support the BrabeVo. Contact your reseller to upgrade your subscription."));
        } else if (lite) {
            // The lite path reports an empty hotspot list without scanning.
            listener.onHotspotsFound(Collections.emptyList());
        } else {
            try {
                // An incomplete configuration is accepted only when an existing camera is being
                // set up again.
                if (!connectionConfiguration.isComplete() && !hasCameraId) {
                    Logger.error(TAG, "Internal Error: " + connectionConfiguration.toString());
                    postError(MobileSdkErrorFactory.fromCode(1));
                } else {
                    // Start WiFi discovery.
                    scanRetryCount.set(0);
                    hotspotManager.startScan();
                }
            } catch (IllegalStateException exception) {
                postError(MobileSdkErrorFactory.create(
                        MobileSdkError.Version.VERSION_1.value(),
                        1,
                        MobileSdkError.Product.BRABEVO.value(),
                        MobileSdkError.Operation.DEVICE_TYPES.value(),
                        exception.getMessage()));
            }
        }
    }

    private void notifyError(MobileSdkError mobileSdkError) {
        if (finished) {
            return;
        }
        finished = true;
        listener.onError(mobileSdkError);
    }

    /**
     * Only the first final outcome has any effect: a ready camera sets the finished flag here, a
     * failed status through notifyError.
     */
    private void notifyCameraReady(long cameraId, CameraStatus status) {
        if (finished) {
            return;
        }
        if (status.succeeded) {
            finished = true;
            listener.onCameraReady(cameraId);
        }
        else {
            // A failed status goes through notifyError, which sets finished, so either way only
            // one outcome reaches the listener.
            handleCameraStatusFailure(status);
        }
    }

    private void handleCameraStatusFailure(CameraStatus status) {
        // errorCode is checked before serverStatus: errorCode "other" with serverStatus
        // "errorOnConnect" gives code 13, while "lookupError" gives code 1 whatever the server
        // status. Both fields must be non-null, as equals is called on them.
        if (status.errorCode.equals("incorrect") || status.errorCode.equals("unknown")) {
            notifyError(MobileSdkErrorFactory.fromCode(12));
        } else if (status.errorCode.equals("lookupError")) {
            notifyError(MobileSdkErrorFactory.fromCode(1));
        } else if (status.serverStatus.equals("errorOnConnect")) {
            notifyError(MobileSdkErrorFactory.fromCode(13));
        } else {
            notifyError(MobileSdkErrorFactory.fromCode(1));
        }
    }

    //=========Error Handlers===========//

    private void reportPingError(Throwable throwable)throws Exception{
        // Uses postError, so a ping failure while posting a camera leaves finished unset, unlike
        // handlePingError on the status path.
        postError(MobileSdkErrorFactory.fromThrowable(throwable,MobileSdkError.Operation.PING.value(),MobileSdkError.Version.VERSION_1.value()));
    }

    private void onPostCamerasError(Throwable throwable)
            throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(throwable,MobileSdkError.Operation.POST_CAMERAS.value(),MobileSdkError.Version.VERSION_1.value()));
    }

    private void handlePingError(Throwable throwable)
            throws Exception {
        notifyError(MobileSdkErrorFactory.fromThrowable(throwable,
                MobileSdkError.Operation.PING.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onMobileStatusError(Throwable throwable)
            throws Exception {
        // A socket error counts as success in onMobileStatusFailure, so it is not reported.
        if (!(throwable instanceof SocketException)) {
            postError(MobileSdkErrorFactory.fromThrowable(
                    throwable,
                    MobileSdkError.Operation.MOBILE_STATUS.value(),
                    MobileSdkError.Version.VERSION_1.value()));
        }
    }

    private void onSimUpdateError(Throwable throwable)
            throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.UPDATE_SIM.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onAccessPointError(Throwable throwable)
            throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.UPDATE_SIM.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onSimCard(SimCard response)
            throws Exception {
        // The SIM response is ignored; success only moves on to the mobile status check.
        fetchMobileStatus();
    }

    private void onPairingError(Throwable throwable)
            throws Exception {
        Logger.error(TAG, "pair()::Failed: " + throwable.getMessage());
        // Errors that are not MobileSdkError are replaced by code 6 with the fixed not-connected
        // message; the original is only logged.
        if (throwable instanceof MobileSdkError) {
            postError((MobileSdkError) throwable);
        } else {
            postError(MobileSdkErrorFactory.withMessage(
                    6,
                    NOT_CONNECTED_MESSAGE));
        }
    }

    private void onPairingConfigured(CameraSetupState setupState)
            throws Exception {
        pairingConfiguration = setupState;
        // Reports device info for the first pairing; later reconnects re-report it from
        // onConnected.
        listener.onPairingReady(setupState.getDeviceInfo());
    }

    private void onWifiValidateError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.WIFI_VALIDATE.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onWifiSavedError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.WIFI_SAVED.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onWifiScanError(Throwable throwable)
        throws Exception {
        // The listener gets an empty list and the permit is freed before the error is posted, so a
        // refresh started from onError can acquire it.
        listener.onWifiListUpdated(Collections.<WifiNetwork>emptyList());
        refreshLock.release();
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.WIFI_SCAN.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onWifiVisibleError(Throwable throwable)
        throws Exception {
        // Same order as onWifiScanError, for a failure of the list request itself.
        listener.onWifiListUpdated(Collections.<WifiNetwork>emptyList());
        refreshLock.release();
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.WIFI_VISIBLE.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onWifiListRefreshed(List<WifiNetwork> networks)
        throws Exception {
        Logger.verbose(TAG, "refreshWifiList()::List size = " + networks.size());
        // The permit is released only after the listener has the list, so a refresh started inside
        // onWifiListUpdated is turned away.
        listener.onWifiListUpdated(networks);
        refreshLock.release();
    }

    private void onValidationError(Throwable throwable) {
        Logger.error(TAG, "onValidationError: ", throwable);
        // An invalid validation result arrives as a plain IOException, so it takes the password
        // message; socket failures, bare or as the cause, get the generic text.
        if (!isSocketError(throwable)) {
            postError(MobileSdkErrorFactory.withMessage(
                    3,
                    String.format("Your password was wrong or your camera is not within 10 meters of the WiFi network (Error: %s)", "1.a.2.2.9")));
        } else {
            postError(MobileSdkErrorFactory.withMessage(
                    3,
                    "Wi-Fi validation failed."));
        }
    }

    private void onDeviceTypesError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.DEVICE_TYPES.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onSubscriptionSlotsError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.SUBSCRIPTION_CAMERA_SLOTS.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onCapabilitiesError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.SUBSCRIPTION_CAPABILITIES.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onCarriersError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.GET_CARRIERS.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onCameraSecretError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.CAMERA_NEW_SECRET.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onAccountSecretError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.ACCOUNT_SECRET.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    /**
     * Uses the same operation codes as the full-load handlers, so the error does not say which
     * load failed.
     */
    private void onDeviceTypesLiteError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.DEVICE_TYPES.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onSubscriptionSlotsLiteError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.SUBSCRIPTION_CAMERA_SLOTS.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onCapabilitiesLiteError(Throwable throwable)
        throws Exception {
        postError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.SUBSCRIPTION_CAPABILITIES.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    private void onStatusPollError(Throwable throwable)
        throws Exception {
        // Goes through notifyError, so it sets finished and the later onCameraStatusError calls
        // for the same failure are dropped.
        notifyError(MobileSdkErrorFactory.fromThrowable(
                throwable,
                MobileSdkError.Operation.STATUS_POLL.value(),
                MobileSdkError.Version.VERSION_1.value()));
    }

    /**
     * Neither checks nor sets finished, so errors sent this way reach the listener even after a
     * terminal result and do not block a later one.
     */
    private void postError(MobileSdkError mobileSdkError) {
        listener.onError(mobileSdkError);
    }
}
