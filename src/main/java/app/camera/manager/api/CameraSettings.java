package app.camera.manager.api;

import android.content.SharedPreferences;

import app.camera.model.firmware.FirmwareVersion;
import app.events.Camera;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * App-side settings kept per camera: its firmware as last fetched (installed and available
 * version, revision), and whether the app is upgrading it in this session.
 */
public class CameraSettings {

    private static final String FIRMWARE_VERSION = "firmware_version_";
    private static final String AVAILABLE_VERSION = "firmware_available_";
    private static final String REVISION = "firmware_revision_";
    private static final String AUTO_STREAM_DISABLED = "auto_stream_disabled_";
    private static final String CALL_ACTIVE = "call_active_";

    private final SharedPreferences preferences;
    private final Set<Long> updatingFirmware = Collections.synchronizedSet(new HashSet<>());

    public CameraSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Whether the dashboard may start this camera's preview by itself; it may unless turned off.
     */
    public boolean isAutoStreamDisabled(long cameraId) {
        return preferences.getBoolean(AUTO_STREAM_DISABLED + cameraId, false);
    }

    /**
     * Whether a doorbell call with this camera is on screen.
     */
    public void setCallActive(long cameraId, boolean active) {
        preferences.edit().putBoolean(CALL_ACTIVE + cameraId, active).apply();
    }

    public void setFirmwareVersion(long cameraId, FirmwareVersion version) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString(FIRMWARE_VERSION + cameraId, version.getVersion())
                .putString(AVAILABLE_VERSION + cameraId, version.getAvailableVersion());
        if (version.getRevision() != null) {
            editor.putString(REVISION + cameraId, version.getRevision());
        }
        editor.apply();
    }

    /**
     * The installed version.
     */
    public String getFirmwareVersion(long cameraId) {
        return preferences.getString(FIRMWARE_VERSION + cameraId, null);
    }

    /**
     * The newest version known for the camera: the available one, else the installed one.
     */
    public String getCurrentFirmwareVersion(long cameraId) {
        return preferences.getString(AVAILABLE_VERSION + cameraId, getFirmwareVersion(cameraId));
    }

    public String getRevision(long cameraId) {
        return preferences.getString(REVISION + cameraId, null);
    }

    public boolean canUpgradeFirmware(Camera camera) {
        String available = preferences.getString(AVAILABLE_VERSION + camera.getId(), null);
        return available != null && !available.equals(getFirmwareVersion(camera.getId()));
    }

    public void setUpdatingFirmware(long cameraId, boolean updating) {
        if (updating) {
            updatingFirmware.add(cameraId);
        } else {
            updatingFirmware.remove(cameraId);
        }
    }

    public boolean isUpdatingFirmware(long cameraId) {
        return updatingFirmware.contains(cameraId);
    }
}
