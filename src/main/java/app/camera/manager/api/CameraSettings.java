package app.camera.manager.api;

import android.content.SharedPreferences;

import app.camera.model.firmware.FirmwareVersion;

/**
 * App-side settings kept per camera.
 */
public class CameraSettings {

    private static final String FIRMWARE_VERSION = "firmware_version_";

    private final SharedPreferences preferences;

    public CameraSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setFirmwareVersion(long cameraId, FirmwareVersion version) {
        preferences.edit().putString(FIRMWARE_VERSION + cameraId, version.getVersion()).apply();
    }
}
