/*
 * Callbacks a dashboard screen receives when connectivity, upgradable cameras or the camera list
 * change.
 */
package dashboard;

import java.util.List;

import app.events.Camera;

public interface DashboardView {

    void onConnectivityChanged(boolean isOnline);

    void onUpgradableCamerasChanged(List<Camera> upgradingCameras);

    void onCameraListChanged(List<Camera> cameras);
}
