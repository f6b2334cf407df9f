package app.events.status;

/**
 * A camera's connection state as the dashboard shows it.
 */
public enum CameraStatus {
    Connected,
    Disconnected,
    UpdatingFirmware
}
