package app.main.core.camera.events.state;

/**
 * How a camera is on Wi-Fi; Unsupported for a camera without Wi-Fi, Unknown before it is known.
 */
public enum WifiConnectionState {
    Unknown,
    Unsupported,
    Connected,
    Disconnected,
    Disabled
}
