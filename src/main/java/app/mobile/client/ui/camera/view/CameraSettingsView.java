package app.mobile.client.ui.camera.view;

/**
 * The camera settings screen as its presenter drives it.
 */
public interface CameraSettingsView {

    void onDetectionsChanged(int enabledTypes);

    void onZoneChanged(long zoneId, String zoneName);
}
