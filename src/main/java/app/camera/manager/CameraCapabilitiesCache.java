package app.camera.manager;

import android.util.LongSparseArray;

import app.api.capabilities.CapabilitiesApi;
import app.api.detection.DetectionApi;
import app.camera.manager.CameraContract.CameraCapabilitySource;
import app.mobile.core.data.manager.contract.CameraInfoRepository;
import app.events.Camera;
import app.events.CapabilityTypes.CapabilityTypesGeneralCapabilities;
import app.events.CapabilityTypes.PtzCapabilities;
import app.events.CapabilityTypes.WifiCapabilities;
import app.events.DetectionTypes.DetectionCapabilities;
import app.events.SubscriptionTypes.SubscriptionCapabilities;
import app.events.VideoTypes.VideoCapabilities;
import app.footage.FootageCapabilities;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

/**
 * Caches capabilities in memory: one entry per camera id, plus one account-wide subscription
 * value. Each getter returns the stored value if present, otherwise requests it and stores the
 * result.
 */
public class CameraCapabilitiesCache implements CameraCapabilitySource {

    /**
     * Stores general (non-function specific) capabilities.
     */
    private final LongSparseArray<CapabilityTypesGeneralCapabilities> generalCapabilities = new LongSparseArray<>();
    /**
     * Stores capabilities related to Pan, Tilt, and Zoom navigation of the camera.
     */
    private final LongSparseArray<PtzCapabilities> ptzCapabilities = new LongSparseArray<>();

    /**
     * Stores capabilities related to Wi-Fi configuration.
     */
    private final LongSparseArray<WifiCapabilities> wifiCapabilities = new LongSparseArray<>();

    /**
     * Stores the subscription capabilities of the account.
     */
    private SubscriptionCapabilities subscriptionCapabilities;

    /**
     * Stores the detection capabilities by camera.
     */
    private final LongSparseArray<DetectionCapabilities> detectionCapabilities = new LongSparseArray<>();

    /**
     * Stores the video stream capabilities by camera.
     */
    private final LongSparseArray<VideoCapabilities> videoStreamCapabilities = new LongSparseArray<>();

    /**
     * Stores the {@link FootageCapabilities} by camera.
     */
    private final LongSparseArray<FootageCapabilities> footageCapabilities = new LongSparseArray<>();

    /**
     * Provides remote access to general camera capabilities.
     */
    private final CapabilitiesApi capabilitiesService;
    /**
     * Provides remote access to detection capabilities.
     */
    private final DetectionApi detectionService;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private CameraInfoRepository supportedCameras;

    public CameraCapabilitiesCache(CapabilitiesApi capabilitiesService, DetectionApi detectionService, CameraInfoRepository supportedCameras) {
        this.capabilitiesService = capabilitiesService;
        this.detectionService = detectionService;
        this.supportedCameras = supportedCameras;
    }

    /**
     * Retrieves a set of general capabilities for a specific {@link Camera}. The response
     * result is stored into memory.
     * @param camera Represents the hardware of the camera itself
     * @return The general capabilities of the camera
     */
    @Override
    public Single<CapabilityTypesGeneralCapabilities> getGeneralCapabilities(final Camera camera) {
        final long cameraId = camera.getId();
        // A missing and a null entry look the same, so a null value is always fetched again. Calls
        // made before the first response arrives each go to the network.
        if (generalCapabilities.get(cameraId) == null) {
            // doAfterSuccess stores the value only after the subscriber has received it. Failures
            // are never stored, so the next call tries again.
            return capabilitiesService.getGeneralCapabilities(cameraId)
                    .doAfterSuccess(general -> putGeneralCapabilities(cameraId, general));
        }
        return Single.just(generalCapabilities.get(cameraId));
    }

    @Override
    public void clearCache() {
        this.generalCapabilities.clear();
        this.ptzCapabilities.clear();
        this.wifiCapabilities.clear();
        this.detectionCapabilities.clear();
        this.videoStreamCapabilities.clear();
        this.footageCapabilities.clear();
        this.subscriptionCapabilities = null;
        // dispose() leaves the container unusable: anything added later is disposed at once.
        // cancelSubscriptions() uses clear(), which keeps it usable.
        this.disposables.dispose();
    }

    /**
     * Retrieves the subscription capabilities of the account. The response result is stored into memory.
     * @return The subscription capabilities
     */
    @Override
    public Single<SubscriptionCapabilities> getSubscriptionCapabilities() {
        // Read once, so the null check and the returned value refer to the same object.
        final SubscriptionCapabilities capabilities = this.subscriptionCapabilities;
        if (capabilities == null) {
            // map stores the value before subscribers see it. Errors pass through without being
            // cached.
            return capabilitiesService.getSubscriptionCapabilities()
                    .map(this::cacheSubscriptionCapabilities);
        }
        return Single.just(capabilities);
    }

    @Override
    public Single<VideoCapabilities> getVideoStreamCapabilities(final long cameraId) {
        if (videoStreamCapabilities.get(cameraId) == null) {
            // A cached value is returned only for the same camera id; every other id is requested
            // separately.
            return capabilitiesService.getVideoStreamCapabilities(cameraId)
                    .map(capabilities -> cacheVideoStreamCapabilities(cameraId, capabilities));
        }
        return Single.just(videoStreamCapabilities.get(cameraId));
    }

    @Override
    public void cancelSubscriptions() {
        this.disposables.clear();
    }

    /**
     * Retrieves the footage capabilities of the associated camera. The response result is stored into memory.
     * @return The footage capabilities of the camera
     */
    @Override
    public Single<FootageCapabilities> getFootageCapabilities(final long cameraId) {
        if (footageCapabilities.get(cameraId) == null) {
            return capabilitiesService.getFootageCapabilities(cameraId)
                    .map(new Function<FootageCapabilities, FootageCapabilities>() {
                        @Override
                        public FootageCapabilities apply(FootageCapabilities footage) throws Exception {
                            return cacheFootageCapabilities(cameraId, footage);
                        }
                    });
        }
        return Single.just(footageCapabilities.get(cameraId));
    }

    /**
     * Retrieves the Wi-Fi capabilities of the associated camera.
     * @param camera Represents the hardware of the camera itself
     * @return Capabilities related to Wi-Fi configuration
     */
    @Override
    public Single<WifiCapabilities> getWifiCapabilities(final Camera camera) {
        final long cameraId = camera.getId();
        if (wifiCapabilities.get(cameraId) == null) {
            return capabilitiesService.getWifiCapabilities(cameraId)
                    .doAfterSuccess(wifi -> putWifiCapabilities(cameraId, wifi));
        }
        return Single.just(wifiCapabilities.get(cameraId));
    }

    /**
     * Obtains the detection capabilities of the associated camera. The response result is stored into memory.
     * @return Classifications of a trigger event
     */
    @Override
    public Single<DetectionCapabilities> getDetectionCapabilities(final long cameraId) {
        if (detectionCapabilities.get(cameraId) == null) {
            return detectionService.getDetectionCapabilities(cameraId)
                    .map(detectionCapabilities -> cacheDetectionCapabilities(cameraId, detectionCapabilities));
        }
        return Single.just(detectionCapabilities.get(cameraId));
    }

    /**
     * Retrieves the PTZ capabilities of the associated camera.
     * @param camera Represents the hardware of the camera itself
     * @return Capabilities related to navigation of the camera
     */
    @Override
    public Single<PtzCapabilities> getPtzCapabilities(final Camera camera) {
        final long cameraId = camera.getId();
        if (ptzCapabilities.get(cameraId) == null) {
            return capabilitiesService.getPtzCapabilities(cameraId)
                    .doAfterSuccess(ptz -> putPtzCapabilities(cameraId, ptz));
        }
        return Single.just(ptzCapabilities.get(cameraId));
    }

    /**
     * Overrides the detections capabilities of a {@param cameraId} with {@param capabilities}.
     * @param cameraId Unique identifier of the camera
     * @param capabilities Options of an event that the associated camera supports
     * @return The provided capabilities for accepted calls
     */
    public DetectionCapabilities cacheDetectionCapabilities(final long cameraId, DetectionCapabilities capabilities) {
        // Overwrites any earlier entry for this camera and returns the argument, so it can serve
        // as a map function.
        detectionCapabilities.put(cameraId, capabilities);
        return capabilities;
    }

    public FootageCapabilities cacheFootageCapabilities(final long cameraId, FootageCapabilities capabilities) {
        footageCapabilities.put(cameraId, capabilities);
        return capabilities;
    }

    /**
     * Overrides the subscription capabilities.
     * @return The provided subscription capabilities
     */
    public SubscriptionCapabilities cacheSubscriptionCapabilities(SubscriptionCapabilities capabilities) {
        // Replaces the account-wide value that getSubscriptionCapabilities returns afterwards.
        subscriptionCapabilities = capabilities;
        return capabilities;
    }

    /**
     * Overrides the video capabilities of {@param cameraId}.
     * @param cameraId Subject
     * @param capabilities Compressor and stream information related to the camera
     * @return The provided video capabilities
     */
    public VideoCapabilities cacheVideoStreamCapabilities(final long cameraId, VideoCapabilities capabilities) {
        videoStreamCapabilities.put(cameraId, capabilities);
        return capabilities;
    }

    private void putGeneralCapabilities(final long cameraId, CapabilityTypesGeneralCapabilities general) throws Exception {
        generalCapabilities.put(cameraId, general);
    }

    private void putPtzCapabilities(final long cameraId, PtzCapabilities ptz) throws Exception {
        ptzCapabilities.put(cameraId, ptz);
    }

    private void putWifiCapabilities(final long cameraId, WifiCapabilities wifi) throws Exception {
        wifiCapabilities.put(cameraId, wifi);
    }

    @Override
    public void onCleared() {
    }
}
