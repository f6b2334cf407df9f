package app.camera.manager.api;

import android.content.SharedPreferences;

import app.camera.model.firmware.FirmwareVersion;

/**
 * App-side settings kept per camera.
 */
public class CameraSettings {

    private static final String FIRMWARE_VERSION = "firmware_version_";
    private static final String AUTO_STREAM_DISABLED = "auto_stream_disabled_";
    private static final String CALL_ACTIVE = "call_active_";

    private final SharedPreferences preferences;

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
        preferences.edit().putString(FIRMWARE_VERSION + cameraId, version.getVersion()).apply();
    }
}
