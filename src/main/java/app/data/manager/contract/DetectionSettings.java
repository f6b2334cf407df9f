package app.data.manager.contract;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Turns a camera's detections on and off, one mask bit a call, and reads them back as a mask.
 */
public interface DetectionSettings {

    Completable updateDetectionProperties(long cameraId, int mask);

    Single<Boolean> isVideoAnalyticsEnabled(long cameraId);

    Single<Integer> getDetectionMask(long cameraId);

    void onStart();

    void onStop();

    void onDestroy();
}
