/*
 * Turns single detection flags into enable or disable calls on a DetectionApi, and reads a
 * camera's detection state back as one bit mask. Each FLAG_ constant is a distinct power of two,
 * so enabled features can be OR-ed together, and each CLEAR_ constant is the bitwise complement of
 * one flag. Reads fetch the camera's capabilities first, query the API only for features the
 * camera has, and count the others as disabled. The lifecycle callbacks do nothing.
 */
package app.camera.manager;

import com.norlenex.nubo.application.M2Application;

import app.data.manager.contract.DetectionSettings;
import app.data.model.detection.AudioDetectionResult;
import app.events.DetectionTypes.DetectionCapabilities;
import app.data.model.detection.DoorbellDetectionResult;
import app.data.model.detection.PirDetectionResult;
import app.data.model.detection.VideoAnalyticsResult;
import app.data.model.detection.VideoMotionDetectionResult;
import app.api.detection.DetectionApi;

import io.reactivex.Completable;
import io.reactivex.Single;

public class DetectionSettingsImpl implements DetectionSettings {

    public final static int FLAG_AUDIO = 1;

    public final static int FLAG_VIDEO_MOTION = 2;

    public final static int FLAG_PIR = 4;

    public final static int FLAG_DOORBELL = 8;

    public final static int FLAG_VIDEO_ANALYTICS = 16;

    public final static int FLAG_ANALYTICS_OBJECT = 32;

    /**
     * Each CLEAR_ value is a whole int with every bit set except one. For example, ~32 is -33.
     * updateDetectionProperties compares it for equality; it is not used here as a mask to AND
     * with.
     */
    public final static int CLEAR_ANALYTICS_OBJECT = ~FLAG_ANALYTICS_OBJECT;

    public final static int CLEAR_VIDEO_MOTION = ~FLAG_VIDEO_MOTION;

    public final static int CLEAR_VIDEO_ANALYTICS = ~FLAG_VIDEO_ANALYTICS;

    public final static int CLEAR_AUDIO = ~FLAG_AUDIO;

    public final static int CLEAR_DOORBELL = ~FLAG_DOORBELL;

    public final static int CLEAR_PIR = ~FLAG_PIR;

    public DetectionSettingsImpl(final DetectionApi detectionService) {
        this.detectionService = detectionService;
    }

    /**
     * Takes exactly one FLAG_ or CLEAR_ value, matched by equality. A combination such as
     * FLAG_AUDIO | FLAG_PIR (5) matches no case, and the returned Completable fails with
     * IllegalArgumentException instead of throwing at the call.
     */
    @Override
    public Completable updateDetectionProperties(final long cameraId, final int mask) {
        switch (mask) {
            case FLAG_AUDIO:
                return detectionService.setAudioDetection(cameraId, true);
            case FLAG_VIDEO_MOTION:
                return detectionService.setVideoMotionDetection(cameraId, true);
            case FLAG_PIR:
                return detectionService.setPirDetection(cameraId, true);
            case FLAG_DOORBELL:
                return detectionService.setDoorbellDetection(cameraId, true);
            case FLAG_VIDEO_ANALYTICS:
                return detectionService.setVideoAnalytics(cameraId, true);
            // The two object-detection cases both keep the second argument true and change only
            // the third.
            case FLAG_ANALYTICS_OBJECT:
                return detectionService.setObjectDetection(cameraId, true, true);
            case CLEAR_AUDIO:
                return detectionService.setAudioDetection(cameraId, false);
            case CLEAR_VIDEO_MOTION:
                return detectionService.setVideoMotionDetection(cameraId, false);
            case CLEAR_PIR:
                return detectionService.setPirDetection(cameraId, false);
            case CLEAR_DOORBELL:
                return detectionService.setDoorbellDetection(cameraId, false);
            case CLEAR_VIDEO_ANALYTICS:
                return detectionService.setVideoAnalytics(cameraId, false);
            case CLEAR_ANALYTICS_OBJECT:
                return detectionService.setObjectDetection(cameraId, true, false);
            default:
                return Completable.error(new IllegalArgumentException("Unsupported mask: " + mask));
        }
    }

    /**
     * Builds the full mask only when the camera reports video analytics; otherwise the mask is 0
     * and the answer is false without any detection reads. Example: a mask of 18 (0b10010) has bit
     * 16 set, so the result is true.
     */
    @Override
    public Single<Boolean> isVideoAnalyticsEnabled(final long cameraId) {
        return M2Application.getCapabilitiesProvider().getDetectionCapabilities(cameraId)
                .flatMap(capabilities -> {
                    return maskIfSupported(cameraId, capabilities);
                })
                .map(mask -> ((mask & FLAG_VIDEO_ANALYTICS) == FLAG_VIDEO_ANALYTICS));
    }

    @Override
    public Single<Integer> getDetectionMask(final long cameraId) {
        // Fetch capabilities then configuration for enabled/disabled features and merge all into a "flags" integer
        return M2Application.getCapabilitiesProvider().getDetectionCapabilities(cameraId)
                .flatMap(capabilities -> buildDetectionMask(cameraId, capabilities));
    }

    /**
     * Single.zip runs up to five reads and waits for all of them. A feature the camera lacks is
     * replaced by a constant disabled result, so zip always gets five sources. If any source
     * fails, the whole Single fails. Example: audio on, PIR on, analytics on with object detection
     * gives 1|4|16|32 = 53.
     */
    private Single buildDetectionMask(final long cameraId, final DetectionCapabilities capabilities) throws Exception {
        return Single.zip(
                /* Audio */
                capabilities.hasSound() ? detectionService.getAudioDetection(cameraId) : Single.just(new AudioDetectionResult(false)),
                /* Video motion */
                capabilities.hasVideo() ? detectionService.getVideoMotionDetection(cameraId) : Single.just(new VideoMotionDetectionResult(false)),
                /* PIR */
                capabilities.hasPir() ? detectionService.getPirDetection(cameraId) : Single.just(new PirDetectionResult(false)),
                /* Doorbell */
                capabilities.hasDoorbell() ? detectionService.getDoorbellDetection(cameraId) : Single.just(new DoorbellDetectionResult(false)),
                /* Video analytics */
                capabilities.hasVideoAnalytics() ?
                        detectionService.getVideoAnalytics(cameraId) :
                        Single.just(new VideoAnalyticsResult(false, false)),
                (audio, videoMotion, pir, doorbell, videoAnalytics) -> {
                    int mask = 0;

                    mask = mask | (audio.isEnabled() ? FLAG_AUDIO : 0);
                    mask = mask | (videoMotion.isEnabled() ? FLAG_VIDEO_MOTION : 0);
                    mask = mask | (pir.isEnabled() ? FLAG_PIR : 0);
                    mask = mask | (doorbell.isEnabled() ? FLAG_DOORBELL : 0);

                    // FLAG_ANALYTICS_OBJECT is set only together with FLAG_VIDEO_ANALYTICS. Object
                    // detection reported while analytics is off adds no bit.
                    if (videoAnalytics.isEnabled()) {
                        mask |= FLAG_VIDEO_ANALYTICS;

                        if (videoAnalytics.isObjectDetectionEnabled()) {
                            mask |= FLAG_ANALYTICS_OBJECT;
                        }
                    }

                    return mask;
                }
        );
    }

    /**
     * Used by isVideoAnalyticsEnabled. getDetectionMask requests the capabilities again before
     * building the mask.
     */
    private Single<Integer> maskIfSupported(final long cameraId, final DetectionCapabilities capabilities) throws Exception {
        if (capabilities.hasVideoAnalytics()) {
            return getDetectionMask(cameraId);
        } else {
            return Single.just(0);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Assigned once in the constructor; every read and write of detection settings goes through
     * it.
     */
    private final DetectionApi detectionService;

}
