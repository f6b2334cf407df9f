package app.events;

import android.graphics.Bitmap;
import app.camera.events.FirmwareEvent;
import app.camera.model.status.CameraStatus;

/**
 * A camera of the account, as the cloud describes it, with the status and mode that the app
 * fetches for it. Two cameras are equal when their ids are.
 */
public class Camera {

    public enum ArmMode {
        Armed,
        Disarmed,
        Silent,
        Custom,
        Private
    }

    private long id = -1;
    private String name;
    private long zoneId;
    private ArmMode armMode;
    private ArmMode previousArmMode;
    private String armModeSettings;
    private String connectionStatus;
    private String recordingStatus;
    private String subStatus;
    private String deviceState;
    private String location;
    private String locationName;
    private String timezone;
    private transient Bitmap thumbnail;
    private String snapshot;
    private transient CameraStatus status;
    private transient FirmwareEvent firmwareEvent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getZoneId() {
        return zoneId;
    }

    public void setZoneId(long zoneId) {
        this.zoneId = zoneId;
    }

    public ArmMode getArmMode() {
        return armMode;
    }

    public void setArmMode(ArmMode armMode) {
        this.armMode = armMode;
    }

    public ArmMode getPreviousArmMode() {
        return previousArmMode;
    }

    public void setPreviousArmMode(ArmMode previousArmMode) {
        this.previousArmMode = previousArmMode;
    }

    public String getArmModeSettings() {
        return armModeSettings;
    }

    public void setArmModeSettings(String armModeSettings) {
        this.armModeSettings = armModeSettings;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getRecordingStatus() {
        return recordingStatus;
    }

    public void setRecordingStatus(String recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * The last picture taken from the camera's stream, or null.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * The path of the camera's latest snapshot image, or null.
     */
    public String getSnapshot() {
        return snapshot;
    }

    /**
     * Off when its owner has turned it off (device state "disabled").
     */
    public boolean isEnabled() {
        return !"disabled".equals(deviceState);
    }

    /**
     * As the app set it (e.g. while it upgrades the firmware), else from the connection status.
     */
    public CameraStatus getStatus() {
        if (status != null) {
            return status;
        }
        return "online".equals(connectionStatus) ? CameraStatus.Connected : CameraStatus.Disconnected;
    }

    public void setStatus(CameraStatus status) {
        this.status = status;
    }

    /**
     * Where the firmware upgrade of this camera stands; null when none runs.
     */
    public FirmwareEvent getFirmwareEvent() {
        return firmwareEvent;
    }

    public void setFirmwareEvent(FirmwareEvent firmwareEvent) {
        this.firmwareEvent = firmwareEvent;
    }

    /**
     * Takes over the fetched state of an older copy of this camera that this copy lacks.
     */
    public void mergeFrom(Camera other) {
        if (connectionStatus == null) connectionStatus = other.connectionStatus;
        if (recordingStatus == null) recordingStatus = other.recordingStatus;
        if (subStatus == null) subStatus = other.subStatus;
        if (deviceState == null) deviceState = other.deviceState;
        if (location == null) location = other.location;
        if (locationName == null) locationName = other.locationName;
        if (timezone == null) timezone = other.timezone;
        if (armMode == null) armMode = other.armMode;
        if (previousArmMode == null) previousArmMode = other.previousArmMode;
        if (armModeSettings == null) armModeSettings = other.armModeSettings;
        if (name == null) name = other.name;
        if (zoneId == 0) zoneId = other.zoneId;
        if (status == null) status = other.status;
        if (firmwareEvent == null) firmwareEvent = other.firmwareEvent;
    }

    /**
     * Copies every field that a newer copy of this camera carries.
     */
    public void updateFrom(Camera other) {
        if (other.name != null) name = other.name;
        if (other.zoneId != 0) zoneId = other.zoneId;
        if (other.connectionStatus != null) connectionStatus = other.connectionStatus;
        if (other.recordingStatus != null) recordingStatus = other.recordingStatus;
        if (other.subStatus != null) subStatus = other.subStatus;
        if (other.deviceState != null) deviceState = other.deviceState;
        if (other.location != null) location = other.location;
        if (other.locationName != null) locationName = other.locationName;
        if (other.timezone != null) timezone = other.timezone;
        if (other.armMode != null) armMode = other.armMode;
        if (other.previousArmMode != null) previousArmMode = other.previousArmMode;
        if (other.armModeSettings != null) armModeSettings = other.armModeSettings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Camera && ((Camera) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Camera{" + id + ", " + name + "}";
    }
}
