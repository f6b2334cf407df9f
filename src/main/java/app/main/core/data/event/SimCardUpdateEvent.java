package app.main.core.data.event;

import app.main.core.camera.events.sim.SimCard2;

/**
 * A camera's SIM card as just fetched.
 */
public class SimCardUpdateEvent {

    private final long cameraId;
    private final SimCard2 simCard;

    public SimCardUpdateEvent(long cameraId, SimCard2 simCard) {
        this.cameraId = cameraId;
        this.simCard = simCard;
    }

    public long getCameraId() {
        return cameraId;
    }

    public SimCard2 getSimCard() {
        return simCard;
    }
}
