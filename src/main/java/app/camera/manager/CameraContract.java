/*
 * Groups two interfaces. CameraManager is the app's store of Camera objects, with lookups by id
 * and zone, Rx streams of changes and asynchronous fetches. CameraCapabilitySource supplies a
 * camera's capability sets as Singles. Both declare onCleared, and the capability source adds
 * clearCache and cancelSubscriptions.
 */
package app.camera.manager;

import android.util.LongSparseArray;

import app.events.Camera;
import app.events.CameraStatus;
import app.events.CameraSubscription;
import app.events.CapabilityTypes.CapabilityTypesGeneralCapabilities;
import app.events.CapabilityTypes.PtzCapabilities;
import app.events.CapabilityTypes.WifiCapabilities;
import app.events.DetectionTypes.DetectionCapabilities;
import app.events.SubscriptionTypes.SubscriptionCapabilities;
import app.events.VideoTypes.VideoCapabilities;
import app.footage.FootageCapabilities;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public interface CameraContract {

    /**
     * Mixes plain returns, such as getCameras, getCamera and getCamerasById, with Rx returns, such
     * as fetchCamera and observeCameras. Callers choose between reading held state at once and
     * waiting for an asynchronous result.
     */
    interface CameraManager {

        void submitCameraAdd(Camera camera);

        Completable setArmMode(long id, Camera.ArmMode armModeType);

        /**
         * An Observable can emit many lists over time, while each Single below emits one value or
         * an error.
         */
        Observable<List<Camera>> observeZoneCameras(long zoneId);

        void replaceAllCameras(List<Camera> cameras);

        void sortAllCameras();

        List<Camera> getCameras();

        void updateCameraStatus(long id, CameraStatus status);

        void refreshCameras();

        void requestRefresh(long cameraId);

        LongSparseArray<Camera> getCamerasById();

        Observable<List<Camera>> observeCameras();

        Single<String> getCameraName(long cameraId);

        void clearAll();

        int getCameraCount();

        void clear();

        void onCleared();

        void resetConnections();

        void removeCamera(long cameraId);

        Single<Camera> fetchArmMode(long cameraId);

        String getCameraNameById(long id);

        Single<Camera> fetchCamera(long cameraId);

        List<Camera> getZoneCameras(long zoneId);

        Single<Camera> fetchCameraStatus(long cameraId);

        Single<String> moveCameraToZone(long cameraId, long zoneId);

        Camera getCamera(long cameraId);

        Completable loadCamera(long cameraId);

        boolean containsCamera(long id);

        void updateCamerasZone(List<Long> cameraIds, long zoneId);

        Observable<Camera> observeCamera(long cameraId);

        CameraSubscription getSubscription(long cameraId);

        void updateCameraName(long cameraId, String name);

        Single<Camera> getSubscriptionRights(long cameraId);
    }

    /**
     * Some methods take a whole Camera and others only an id. Callers therefore need the loaded
     * Camera object for general, Wi-Fi and PTZ capabilities.
     */
    interface CameraCapabilitySource {

        Single<CapabilityTypesGeneralCapabilities> getGeneralCapabilities(Camera camera);

        void clearCache();

        /**
         * Takes no camera, so its result is not tied to any single camera.
         */
        Single<SubscriptionCapabilities> getSubscriptionCapabilities();

        Single<VideoCapabilities> getVideoStreamCapabilities(long cameraId);

        void cancelSubscriptions();

        Single<FootageCapabilities> getFootageCapabilities(long cameraId);

        Single<WifiCapabilities> getWifiCapabilities(Camera camera);

        Single<DetectionCapabilities> getDetectionCapabilities(long cameraId);

        Single<PtzCapabilities> getPtzCapabilities(Camera camera);

        void onCleared();
    }
}
