/*
 * Holds whether PIR detection is on, set only in the constructor.
 */
package app.data.model.detection;

public class PirDetectionResult {

    private boolean enabled;

    public PirDetectionResult(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
