/*
 * Reads and toggles a camera's detection features over REST, each under
 * cameras/{cameraId}/detections/: audio, video motion, PIR, doorbell and video analytics, plus a
 * capabilities read. Getters decode the body into a separate result type per feature. Setters send
 * a form-encoded enabled flag with PUT and answer with a Completable that reports only success or
 * failure.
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

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DetectionApi {

    @GET("cameras/{cameraId}/detections/capabilities")
    Single<DetectionCapabilities> getDetectionCapabilities(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/detections/audio")
    Single<AudioDetectionResult> getAudioDetection(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/detections/videoMotion")
    Single<VideoMotionDetectionResult> getVideoMotionDetection(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/detections/pir")
    Single<PirDetectionResult> getPirDetection(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/detections/doorbell")
    Single<DoorbellDetectionResult> getDoorbellDetection(@Path("cameraId") long cameraId);

    @GET("cameras/{cameraId}/detections/videoAnalytics")
    Single<VideoAnalyticsResult> getVideoAnalytics(@Path("cameraId") long cameraId);

    /**
     * Each setter sends enabled as a form field, which Retrofit writes as the text "true" or
     * "false".
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/audio")
    Completable setAudioDetection(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/videoMotion")
    Completable setVideoMotionDetection(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/pir")
    Completable setPirDetection(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/doorbell")
    Completable setDoorbellDetection(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/videoAnalytics")
    Completable setVideoAnalytics(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled);

    /**
     * Uses the same videoAnalytics path as setVideoAnalytics but sends both flags in one request.
     * For example, enabled true and objectDetectionEnabled false give the body
     * enabled=true&objectDetectionEnabled=false.
     */
    @FormUrlEncoded
    @PUT("cameras/{cameraId}/detections/videoAnalytics")
    Completable setObjectDetection(@Path("cameraId") long cameraId, @Field("enabled") boolean enabled,
                                   @Field("objectDetectionEnabled") boolean objectDetectionEnabled);
}
