/*
 * An immutable record of one firmware upgrade step for a camera: its id, a progress value and a
 * FirmwareUpdateStatus. isFinished separates final statuses from intermediate ones.
 */
package app.camera.events;

/**
 * Where a camera's firmware upgrade stands.
 */
public class FirmwareEvent {

    private final long cameraId;
    private final int progress;
    private final FirmwareUpdateStatus status;

    public FirmwareEvent(long cameraId, int progress, FirmwareUpdateStatus status) {
        this.cameraId = cameraId;
        this.progress = progress;
        this.status = status;
    }

    public long getCameraId() {
        return cameraId;
    }

    public int getProgress() {
        return progress;
    }

    public FirmwareUpdateStatus getStatus() {
        return status;
    }

    /**
     * Success or a failure: nothing more comes for this upgrade.
     */
    public boolean isFinished() {
        // Initializing, Uploading, Upgrading, Restarting and Ping return false; only these three
        // statuses return true.
        return status == FirmwareUpdateStatus.Success || status == FirmwareUpdateStatus.Error
                || status == FirmwareUpdateStatus.ClientError;
    }
}
