package app.camera.sdk.cloud.link.data;

/**
 * Where a camera added by MAC address stands ("added" or "failed") and the reason.
 */
public class CameraStatusDetails {

    public String state;
    public String reason;
}
