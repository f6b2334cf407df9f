package app.camera.sdk.cloud.link.data;

/**
 * Whether an added camera passed the cloud's checks, and why not.
 */
public class CameraStatus {

    public boolean succeeded;
    public String errorCode;
    public String errorMessage;
}
