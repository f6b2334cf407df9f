package app.events.job;

import java.util.Date;

/**
 * A job the cloud runs on a camera (a firmware upgrade, a Wi-Fi change): scheduled, started, then
 * completed or canceled. Times are epoch milliseconds.
 */
public class FirmwareJob {

    private static final String SCHEDULED = "scheduled";
    private static final String COMPLETED = "completed";
    private static final String CANCELED = "canceled";

    /**
     * No job: it counts as canceled, so nobody follows it.
     */
    public static final FirmwareJob EMPTY = new FirmwareJob(CANCELED);

    private String id;
    private int cameraId;
    private String type;
    private String status;
    private Long scheduledAt;
    private Long startedAt;

    public FirmwareJob() {
    }

    private FirmwareJob(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * What the job does: "firmware", "wifi".
     */
    public String getType() {
        return type;
    }

    public boolean isScheduled() {
        return SCHEDULED.equals(status);
    }

    public Date getScheduledAt() {
        return scheduledAt == null ? null : new Date(scheduledAt);
    }

    public boolean isStarted() {
        return startedAt != null;
    }

    public Date getStartedAt() {
        return startedAt == null ? null : new Date(startedAt);
    }

    public boolean isCompleted() {
        return COMPLETED.equals(status);
    }

    public boolean isCanceled() {
        return CANCELED.equals(status);
    }

    @Override
    public String toString() {
        return "Job{" + id + ", " + type + ", camera " + cameraId + ", " + status + "}";
    }
}
