/*
 * Read-only holder of a camera's rotation, exposure, backlight and night view settings. Any of
 * them may be null, rotation included, since it is a boxed Integer.
 */
package app.core.base.data.entity;

/**
 * A camera's current image settings.
 */
public class VideoSettings {

    private Integer rotation;
    private String exposure;
    private String backlight;
    private String nightview;

    public Integer getRotation() {
        return rotation;
    }

    public String getExposure() {
        return exposure;
    }

    public String getBacklight() {
        return backlight;
    }

    public String getNightview() {
        return nightview;
    }
}
