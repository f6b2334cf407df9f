/*
 * Holds whether video motion detection is on, set only in the constructor.
 */
package app.data.model.detection;

public class VideoMotionDetectionResult {

    private boolean enabled;

    public VideoMotionDetectionResult(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
