package app.main.core.camera.events.sim;

/**
 * A camera's SIM card, by its status ("Unconfirmed", "PinRequired", "Confirmed", ...).
 */
public class SimCard2 {

    private String status;

    public SimCard2(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "SimCard{" + status + "}";
    }
}
