package app.main.core.camera.events.sim;

/**
 * A camera's SIM card, by its status ("Unconfirmed", "PinRequired", "Confirmed", ...).
 */
public class SimCard {

    private String status;
    private String iccid;

    public SimCard(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getIccid() {
        return iccid;
    }

    /**
     * A confirmed card is the one in use.
     */
    public boolean isActive() {
        return "Confirmed".equals(status);
    }

    @Override
    public String toString() {
        return "SimCard{" + status + "}";
    }
}
