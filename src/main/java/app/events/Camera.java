/*
 * Holds one camera's cloud-reported fields plus app-side state (a status override, firmware
 * progress and a thumbnail) that is kept out of serialization. Nullable String and Boolean fields
 * let null mean "not reported", which the getters read as false or a fallback and which mergeFrom
 * and updateFrom use to decide what to copy. mergeFrom fills gaps in this copy from an older one,
 * while updateFrom overwrites it with whatever a newer one reports. Equality and hashing use only
 * the id, so two copies of one camera match in sets and maps.
 */
package app.events;

import android.graphics.Bitmap;
import app.camera.events.FirmwareEvent;
import app.camera.model.status.CameraStatus;
import com.norlenex.nubo.R;

/**
 * A camera of the account, as the cloud describes it, with the status and mode that the app
 * fetches for it. Two cameras are equal when their ids are.
 */
public class Camera {

    /**
     * Each mode pairs a string resource for its label with one for its longer description, both
     * resolved by callers against the app's resources.
     */
    public enum ArmMode {
        Armed(R.string.Armed, R.string.ArmedDescription),
        Disarmed(R.string.Disarmed, R.string.DisarmedDescription),
        Silent(R.string.Silent, R.string.SilentDescription),
        Custom(R.string.Custom, R.string.CustomDescription),
        Private(R.string.Private, R.string.PrivateDescription);

        private final int translatedId;
        private final int descriptionId;

        ArmMode(int translatedId, int descriptionId) {
            this.translatedId = translatedId;
            this.descriptionId = descriptionId;
        }

        public int getTranslatedId() {
            return translatedId;
        }

        public int getDescriptionId() {
            return descriptionId;
        }
    }

    /**
     * What the camera records.
     */
    public enum CameraOption {
        Continuous(R.string.RecordingContinuous),
        Events(R.string.RecordingEvents),
        Off(R.string.RecordingOff);

        private final int translatedId;

        CameraOption(int translatedId) {
            this.translatedId = translatedId;
        }

        public int getTranslatedId() {
            return translatedId;
        }
    }

    /**
     * -1 marks a camera whose id is not yet known; because equals compares only ids, every such
     * camera equals every other.
     */
    private long id = -1;
    private String name;
    /**
     * A primitive, so 0 stands for "no zone" and both merge methods treat it as unset.
     */
    private long zoneId;
    private ArmMode armMode;
    private ArmMode previousArmMode;
    private String armModeSettings;
    /**
     * Compared against the literal "online" by isOnline and getStatus; any other value, null
     * included, reads as offline.
     */
    private String connectionStatus;
    private String recordingStatus;
    private String subStatus;
    /**
     * "disabled" makes isEnabled false and "upgrading" makes getStatus report a firmware update;
     * null counts as enabled.
     */
    private String deviceState;
    private String location;
    private String locationName;
    private String timezone;
    /**
     * transient keeps thumbnail, status and firmwareEvent out of serialization, so a serialized or
     * deserialized copy carries none of them; the app sets them at run time.
     */
    private transient Bitmap thumbnail;
    private String snapshot;
    private transient CameraStatus status;
    private transient FirmwareEvent firmwareEvent;
    /**
     * Null or "standard" counts as a standard camera, "doorbell" as a doorbell.
     */
    private String type;
    private String networkType;
    /**
     * Boolean wrappers rather than boolean so that null can mean not reported; the getters read
     * null as false and the merge methods skip it.
     */
    private Boolean ledOn;
    private Boolean micEnabled;
    private long updatedAt;
    private String address;
    private String token;

    public Camera() {
    }

    /**
     * Sets only id, name, update time, address, arm mode and token; every other field stays null
     * or zero until it is set, merged or updated.
     */
    public Camera(long id, String name, long updatedAt, String address, ArmMode armMode, String token) {
        this.id = id;
        this.name = name;
        this.updatedAt = updatedAt;
        this.address = address;
        this.armMode = armMode;
        this.token = token;
    }
    /**
     * These follow the same null-as-unreported rule: cellular and doorbellCapable read as false
     * while null.
     */
    private CameraOption recordingOption;
    private Boolean cellular;
    private Boolean doorbellCapable;
    private String macAddress;
    private CameraSubscription subscription;
    /**
     * Neither merge method copies this, nor id, updatedAt, address, token or snapshot, so those
     * keep this copy's own values.
     */
    private int daysUntilExpired;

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
     * Exact, case-sensitive match, so "Online" or null reads as offline.
     */
    public boolean isOnline() {
        return "online".equals(connectionStatus);
    }

    public CameraOption getRecordingOption() {
        return recordingOption;
    }

    public void setRecordingOption(CameraOption recordingOption) {
        this.recordingOption = recordingOption;
    }

    /**
     * Boolean.TRUE.equals makes a null field read as false instead of throwing on unboxing.
     */
    public boolean isCellular() {
        return Boolean.TRUE.equals(cellular);
    }

    public boolean supportsDoorbell() {
        return Boolean.TRUE.equals(doorbellCapable);
    }

    public boolean isMicrophoneEnabled() {
        return Boolean.TRUE.equals(micEnabled);
    }

    /**
     * Stores a non-null Boolean, so from then on mergeFrom no longer replaces it from an older
     * copy.
     */
    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.micEnabled = microphoneEnabled;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public CameraSubscription getSubscription() {
        return subscription;
    }

    public int getDaysUntilExpired() {
        return daysUntilExpired;
    }

    /**
     * Whether the camera records now.
     */
    public boolean isRecording() {
        return "recording".equals(recordingStatus);
    }

    /**
     * A camera with no reported type counts as standard; isStandardCamera and isDoorbell are both
     * false only for some other reported type.
     */
    public boolean isStandardCamera() {
        return type == null || "standard".equals(type);
    }

    public boolean isDoorbell() {
        return "doorbell".equals(type);
    }

    /**
     * True for any reported network type; isOnWifi also requires the exact value "wifi".
     */
    public boolean hasNetwork() {
        return networkType != null;
    }

    public boolean isOnWifi() {
        return "wifi".equals(networkType);
    }

    public boolean isLedOn() {
        return Boolean.TRUE.equals(ledOn);
    }

    /**
     * Reads the same field as isMicrophoneEnabled, so the two always agree.
     */
    public boolean isMicEnabled() {
        return Boolean.TRUE.equals(micEnabled);
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getAddress() {
        return address;
    }

    public String getToken() {
        return token;
    }

    public boolean hasThumbnail() {
        return thumbnail != null;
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
     * Whether the signed-in user may change the camera's settings.
     */
    public boolean isEditable() {
        // Depends on the app-wide user session, not on this camera's fields, so every camera gives
        // the same answer for the same session.
        return com.norlenex.nubo.application.M2Application.getUserSession().canEditSettings();
    }

    /**
     * Off when its owner has turned it off (device state "disabled").
     */
    public boolean isEnabled() {
        // Anything but the exact value "disabled", null included, counts as enabled.
        return !"disabled".equals(deviceState);
    }

    /**
     * As the app set it (e.g. while it upgrades the firmware), else from the connection status.
     */
    public CameraStatus getStatus() {
        // A status set through setStatus wins over everything else; setting it back to null
        // returns to deriving it.
        if (status != null) {
            return status;
        }
        // Checked before the connection status, so an upgrading camera reports UpdatingFirmware
        // even while online; otherwise "online" gives Connected and anything else, null included,
        // Disconnected.
        if ("upgrading".equals(deviceState)) {
            return CameraStatus.UpdatingFirmware;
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
     * The last frame seen of the camera's stream.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Takes over the fetched state of an older copy of this camera that this copy lacks.
     */
    public void mergeFrom(Camera other) {
        // Only null fields are filled: e.g. with connectionStatus null here and "online" in the
        // other copy this becomes "online", while a non-null "offline" here stays. The transient
        // status, firmwareEvent and thumbnail are carried over too, so app-side state survives a
        // fresh fetch.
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
        if (recordingOption == null) recordingOption = other.recordingOption;
        if (cellular == null) cellular = other.cellular;
        if (doorbellCapable == null) doorbellCapable = other.doorbellCapable;
        if (macAddress == null) macAddress = other.macAddress;
        if (subscription == null) subscription = other.subscription;
        if (name == null) name = other.name;
        // zoneId is a primitive, so 0 stands for unset.
        if (zoneId == 0) zoneId = other.zoneId;
        if (status == null) status = other.status;
        if (firmwareEvent == null) firmwareEvent = other.firmwareEvent;
        if (type == null) type = other.type;
        if (networkType == null) networkType = other.networkType;
        if (ledOn == null) ledOn = other.ledOn;
        if (micEnabled == null) micEnabled = other.micEnabled;
        if (thumbnail == null) thumbnail = other.thumbnail;
    }

    /**
     * Copies every field that a newer copy of this camera carries.
     */
    public void updateFrom(Camera other) {
        // Only the other copy's non-null values (and a non-zero zoneId) replace this copy's, so a
        // field the other omits keeps its current value. Unlike mergeFrom, this leaves the
        // transient status, firmwareEvent and thumbnail untouched.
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
        if (other.type != null) type = other.type;
        if (other.networkType != null) networkType = other.networkType;
        if (other.ledOn != null) ledOn = other.ledOn;
        if (other.micEnabled != null) micEnabled = other.micEnabled;
        if (other.recordingOption != null) recordingOption = other.recordingOption;
        if (other.cellular != null) cellular = other.cellular;
        if (other.doorbellCapable != null) doorbellCapable = other.doorbellCapable;
        if (other.macAddress != null) macAddress = other.macAddress;
        if (other.subscription != null) subscription = other.subscription;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only ids, ignoring every other field, so an updated copy still equals the stale
        // one; hashCode hashes the same id so the two stay consistent.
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
