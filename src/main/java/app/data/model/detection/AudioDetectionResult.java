/*
 * Holds whether audio detection is on, set only in the constructor.
 */
package app.data.model.detection;

public class AudioDetectionResult {

    private boolean enabled;

    public AudioDetectionResult(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
