/*
 * Holds whether doorbell detection is on, set only in the constructor.
 */
package app.data.model.detection;

public class DoorbellDetectionResult {

    private boolean enabled;

    public DoorbellDetectionResult(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
