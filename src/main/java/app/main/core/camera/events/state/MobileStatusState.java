package app.main.core.camera.events.state;

/**
 * How a camera is on the mobile network; Unsupported for a camera without a modem.
 */
public enum MobileStatusState {
    Unknown,
    Unsupported,
    NoSimCard,
    Disabled,
    Disconnected,
    Online
}
