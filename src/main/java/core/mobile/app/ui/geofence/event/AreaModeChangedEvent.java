package core.mobile.app.ui.geofence.event;

import app.events.Camera;

/**
 * Posted on the app's event bus when geofencing set a camera's arm mode: transition 0 is
 * entering the area, 1 leaving it.
 */
public class AreaModeChangedEvent {

    private final long cameraId;
    private final int transition;
    private final Camera.ArmMode armMode;

    public AreaModeChangedEvent(long cameraId, int transition, Camera.ArmMode armMode) {
        this.cameraId = cameraId;
        this.transition = transition;
        this.armMode = armMode;
    }
}
