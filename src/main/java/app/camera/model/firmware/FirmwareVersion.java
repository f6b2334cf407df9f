package app.camera.model.firmware;

/**
 * A camera's firmware: the installed version and, when there is one, the version it can update to,
 * with its change log (HTML). The status is "update-available", "up-to-date" or "upgrading".
 */
public class FirmwareVersion {

    private static final String UPDATE_AVAILABLE = "update-available";

    private long cameraId;
    private String version;
    private String availableVersion;
    private String status;
    private String revision;
    private String changeLog;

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

    public String getAvailableVersion() {
        return availableVersion;
    }

    /**
     * The camera's hardware revision.
     */
    public String getRevision() {
        return revision;
    }

    public String getChangeLog() {
        return changeLog;
    }

    /**
     * True when the camera can be upgraded now.
     */
    public boolean isValid() {
        return UPDATE_AVAILABLE.equals(status);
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
