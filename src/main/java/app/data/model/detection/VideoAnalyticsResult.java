/*
 * Holds two flags fixed at construction: whether video analytics is on, and whether its object
 * detection is on. Nothing here ties one flag to the other.
 */
package app.data.model.detection;

public class VideoAnalyticsResult {

    private boolean enabled;
    private boolean objectDetectionEnabled;

    public VideoAnalyticsResult(boolean enabled, boolean objectDetectionEnabled) {
        this.enabled = enabled;
        this.objectDetectionEnabled = objectDetectionEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isObjectDetectionEnabled() {
        return objectDetectionEnabled;
    }
}
