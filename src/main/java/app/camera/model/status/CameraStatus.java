package app.camera.model.status;

/**
 * A camera's state as the app shows it.
 */
public enum CameraStatus {
    Connected,
    UpdatingFirmware,
    Disconnected
}
