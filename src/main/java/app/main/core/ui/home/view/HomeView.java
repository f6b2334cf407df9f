package app.main.core.ui.home.view;

/**
 * The zone screen as its presenter sees it; SIM calls may come on any thread.
 */
public interface HomeView {

    void showZoneName(String name);

    void showSimUnconfirmed(Long cameraId);

    void showSimPinRequired(Long cameraId);
}
