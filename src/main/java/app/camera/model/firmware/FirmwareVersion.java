package app.camera.model.firmware;

/**
 * A camera's firmware: the installed version and, when there is one, the version it can update to.
 */
public class FirmwareVersion {

    private long cameraId;
    private String version;
    private String availableVersion;
    private String status;

    public FirmwareVersion(String version, String availableVersion) {
        this.version = version;
        this.availableVersion = availableVersion;
    }

    public long getCameraId() {
        return cameraId;
    }

    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean hasUpdate() {
        return availableVersion != null && !availableVersion.equals(version);
    }
}
