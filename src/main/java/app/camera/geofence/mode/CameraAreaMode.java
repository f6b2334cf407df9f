/*
 * A Room row in camera_area_modes holding one camera's geofencing settings. Every field except the
 * camera id, which is the primary key, can be changed through a setter.
 */
package app.camera.geofence.mode;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A camera's geofencing choices: the arm modes (Camera.ArmMode ordinals) it takes when the phone
 * leaves (away) and enters (home) its zone's area, and whether that happens and is notified.
 */
@Entity(tableName = "camera_area_modes")
public class CameraAreaMode {

    /**
     * One row per camera; the key has no setter, so a different camera always means a new row.
     */
    @PrimaryKey
    private long cameraId;

    /**
     * Plain ints that are not checked against Camera.ArmMode here; any int is stored as given.
     */
    private int awayMode;
    private int homeMode;
    private boolean notificationsEnabled;
    private boolean enabled;
    /**
     * zoneId has a setter, unlike cameraId, so a camera moved to another zone keeps its row and
     * its modes.
     */
    private long zoneId;

    /**
     * Room builds loaded rows through this constructor, matching parameter names to fields.
     */
    public CameraAreaMode(long cameraId, int awayMode, int homeMode, boolean notificationsEnabled, boolean enabled, long zoneId) {
        this.cameraId = cameraId;
        this.awayMode = awayMode;
        this.homeMode = homeMode;
        this.notificationsEnabled = notificationsEnabled;
        this.enabled = enabled;
        this.zoneId = zoneId;
    }

    public long getCameraId() {
        return cameraId;
    }

    public int getAwayMode() {
        return awayMode;
    }

    public void setAwayMode(int awayMode) {
        this.awayMode = awayMode;
    }

    public int getHomeMode() {
        return homeMode;
    }

    public void setHomeMode(int homeMode) {
        this.homeMode = homeMode;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getZoneId() {
        return zoneId;
    }

    public void setZoneId(long zoneId) {
        this.zoneId = zoneId;
    }
}
