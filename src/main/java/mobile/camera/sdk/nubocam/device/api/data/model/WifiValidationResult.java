package mobile.camera.sdk.nubocam.device.api.data.model;

/**
 * Whether a camera could join a Wi-Fi network with the password given, and why not.
 */
public class WifiValidationResult {

    private boolean valid;
    private String reason;

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return reason;
    }
}
