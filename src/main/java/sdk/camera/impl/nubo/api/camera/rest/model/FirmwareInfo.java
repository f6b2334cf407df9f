package sdk.camera.impl.nubo.api.camera.rest.model;

/**
 * The firmware a camera runs.
 */
public class FirmwareInfo {

    private String version;

    public String getVersion() {
        return version;
    }
}
