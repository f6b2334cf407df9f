package app.events.capabilities;

public class PtzCapabilities {

    private boolean panTilt;
    private boolean zoom;

    public boolean isPanTiltSupported() {
        return panTilt;
    }

    public boolean isZoomSupported() {
        return zoom;
    }
}
