/*
 * An immutable pair of a camera id and the SimCard fetched for it, set once in the constructor and
 * read through two getters.
 */
package app.main.core.data.event;

import app.main.core.camera.events.sim.SimCard;

/**
 * A camera's SIM card as just fetched.
 */
public class SimCardUpdateEvent {

    private final long cameraId;
    private final SimCard simCard;

    public SimCardUpdateEvent(long cameraId, SimCard simCard) {
        this.cameraId = cameraId;
        this.simCard = simCard;
    }

    public long getCameraId() {
        return cameraId;
    }

    public SimCard getSimCard() {
        return simCard;
    }
}
