package app.main.core.ui.home.settings.adapter;

/**
 * Receives the camera adapter's row clicks: a camera's index, or the add row.
 */
public interface CameraAdapterListener {

    void onCameraClick(int index);

    void onAddCameraClick();
}
