/*
 * Refreshes one camera's status: it blocks its thread until the server answers, copies the status
 * onto the repository's cached camera, and then asks the repository to refresh its cameras.
 */
package service.camera.update;

import com.norlenex.nubo.application.M2Application;

import app.events.Camera;
import app.log.Logger;

/**
 * Fetches a camera's current status from the server and hands it to the camera manager.
 */
public class CameraUpdateTask implements Runnable {

    private static final String TAG = "CameraUpdateTask";

    private final long cameraId;

    public CameraUpdateTask(long cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void run() {
        try {
            // blockingGet waits here and rethrows a failure as a RuntimeException, which the catch
            // below logs.
            Camera status = M2Application.getCameraRepository().fetchCameraStatus(cameraId).blockingGet();
            Camera camera = M2Application.getCameraRepository().getCamera(cameraId);
            // If the repository holds no camera with this id, the fetched status is dropped and
            // nothing is refreshed.
            if (camera != null) {
                camera.setConnectionStatus(status.getConnectionStatus());
                camera.setRecordingStatus(status.getRecordingStatus());
                camera.setSubStatus(status.getSubStatus());
                camera.setDeviceState(status.getDeviceState());
                M2Application.getCameraRepository().refreshCameras();
            }
        } catch (RuntimeException e) {
            // A failure is only logged, so no RuntimeException leaves run to reach whatever thread
            // runs it.
            Logger.warn(TAG, "run()::" + cameraId + " failed", e);
        }
    }
}
