package app.camera.manager;

import android.util.LongSparseArray;

import app.camera.model.detection.DetectionCapabilities;
import app.events.Camera;
import app.events.CameraStatus;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public interface CameraContract {

    interface CameraManager {

        void submitCameraAdd(Camera camera);

        Completable setArmMode(long id, Camera.ArmMode armModeType);

        Observable<List<Camera>> observeZoneCameras(long zoneId);

        void replaceAllCameras(List<Camera> cameras);

        void sortAllCameras();

        List<Camera> getCameras();

        void updateCameraStatus(long id, CameraStatus status);

        void refreshCameras();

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

        Single<String> renameCamera(long cameraId, long zoneId);

        Camera getCamera(long cameraId);

        Completable loadCamera(long cameraId);

        boolean containsCamera(long id);

        void updateCamerasZone(List<Long> cameraIds, long zoneId);

        Observable<Camera> observeCamera(long cameraId);
    }

    /**
     * placeholder: until the capabilities cache is brought in.
     */
    interface CameraCapabilitySource {

        Single<DetectionCapabilities> getDetectionCapabilities(long cameraId);
    }
}
