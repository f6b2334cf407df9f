package app.api.camera;

import app.events.Camera;
import app.events.CameraInfo;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class CameraServiceImpl implements CameraService {

    private final CameraService api;

    public CameraServiceImpl(Retrofit retrofit) {
        api = retrofit.create(CameraService.class);
    }

    @Override
    public Single<Camera[]> getCameras() {
        return api.getCameras();
    }

    @Override
    public Single<Camera[]> getLocations() {
        return api.getLocations();
    }

    @Override
    public Single<List<Camera>> getAllCamerasMode() {
        return api.getAllCamerasMode();
    }

    @Override
    public Single<Camera> getCamera(long cameraId) {
        return api.getCamera(cameraId);
    }

    @Override
    public Single<Camera> getCameraStatus(long cameraId) {
        return api.getCameraStatus(cameraId);
    }

    @Override
    public Single<Camera> getCameraMode(long cameraId) {
        return api.getCameraMode(cameraId);
    }

    @Override
    public Single<Camera> getCameraLocation(long cameraId) {
        return api.getCameraLocation(cameraId);
    }

    @Override
    public Completable setArmMode(long cameraId, Camera.ArmMode armMode, String armModeSettings) {
        return api.setArmMode(cameraId, armMode, armModeSettings);
    }

    @Override
    public Single<String> moveCameraToZone(long cameraId, long zoneId) {
        return api.moveCameraToZone(cameraId, zoneId);
    }

    @Override
    public Single<CameraInfo> getCameraInfo(long cameraId) {
        return api.getCameraInfo(cameraId);
    }
}
