/*
 * Passes each DetectionApi call through to a Retrofit proxy of the same interface, built once in
 * the constructor, and returns its Single or Completable untouched. Paths, methods and fields
 * therefore come only from DetectionApi's annotations. Nothing is sent until the caller subscribes
 * to the returned value.
 */
package app.api.detection;

import app.data.model.detection.AudioDetectionResult;
import app.data.model.detection.DoorbellDetectionResult;
import app.data.model.detection.PirDetectionResult;
import app.data.model.detection.VideoAnalyticsResult;
import app.data.model.detection.VideoMotionDetectionResult;
import app.events.DetectionTypes.DetectionCapabilities;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.Retrofit;

public class DetectionApiImpl implements DetectionApi {

    /**
     * Final and assigned only in the constructor, so an instance always talks through the Retrofit
     * it was built with.
     */
    private final DetectionApi api;

    public DetectionApiImpl(Retrofit retrofit) {
        // The Retrofit needs an RxJava2 call adapter, because every method here returns Single or
        // Completable.
        api = retrofit.create(DetectionApi.class);
    }

    @Override
    public Single<DetectionCapabilities> getDetectionCapabilities(long cameraId) {
        return api.getDetectionCapabilities(cameraId);
    }

    @Override
    public Single<AudioDetectionResult> getAudioDetection(long cameraId) {
        return api.getAudioDetection(cameraId);
    }

    @Override
    public Single<VideoMotionDetectionResult> getVideoMotionDetection(long cameraId) {
        return api.getVideoMotionDetection(cameraId);
    }

    @Override
    public Single<PirDetectionResult> getPirDetection(long cameraId) {
        return api.getPirDetection(cameraId);
    }

    @Override
    public Single<DoorbellDetectionResult> getDoorbellDetection(long cameraId) {
        return api.getDoorbellDetection(cameraId);
    }

    @Override
    public Single<VideoAnalyticsResult> getVideoAnalytics(long cameraId) {
        return api.getVideoAnalytics(cameraId);
    }

    @Override
    public Completable setAudioDetection(long cameraId, boolean enabled) {
        return api.setAudioDetection(cameraId, enabled);
    }

    @Override
    public Completable setVideoMotionDetection(long cameraId, boolean enabled) {
        return api.setVideoMotionDetection(cameraId, enabled);
    }

    @Override
    public Completable setPirDetection(long cameraId, boolean enabled) {
        return api.setPirDetection(cameraId, enabled);
    }

    @Override
    public Completable setDoorbellDetection(long cameraId, boolean enabled) {
        return api.setDoorbellDetection(cameraId, enabled);
    }

    @Override
    public Completable setVideoAnalytics(long cameraId, boolean enabled) {
        return api.setVideoAnalytics(cameraId, enabled);
    }

    @Override
    public Completable setObjectDetection(long cameraId, boolean enabled, boolean objectDetectionEnabled) {
        // Both flags are passed in the order the interface declares them. Swapping them would send
        // each value under the other's field name.
        return api.setObjectDetection(cameraId, enabled, objectDetectionEnabled);
    }
}
