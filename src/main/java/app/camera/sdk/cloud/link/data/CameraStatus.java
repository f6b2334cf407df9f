package app.camera.sdk.cloud.link.data;

/**
 * Whether an added camera passed the cloud's checks, and why not.
 */
public class CameraStatus {

    public boolean succeeded;
    public String errorCode;
    public String errorMessage;
    /**
     * The same check as a doorbell reads it: online, and the state of its Wi-Fi and of its
     * connection to the cloud.
     */
    public boolean online;
    public String wifiStatus;
    public String serverStatus;
}
