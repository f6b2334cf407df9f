package app.main.core.ui.home.settings.view;

import java.util.List;

import app.events.Camera;

/**
 * The zone settings tab as its presenter sees it; calls may come on any thread.
 */
public interface SettingsView {

    void setZoneName(String name);

    void showContent();

    void showCameras(List<Camera> cameras);

    void showServerError();

    void showNoInternet();

    void showNameError(int stringRes);

    void showUpdatedName(String name);
}
