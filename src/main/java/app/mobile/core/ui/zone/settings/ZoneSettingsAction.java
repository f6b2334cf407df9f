package app.mobile.core.ui.zone.settings;

import android.app.Activity;

import com.norlenex.nubo.feature.setup.SetupActivity;

/**
 * Starts the setup of a Nubo camera in a zone over its hotspot; with a camera id, of that camera,
 * to troubleshoot it when asked.
 */
public class ZoneSettingsAction {

    private final long zoneId;
    private final long cameraId;
    private final boolean troubleshoot;

    public ZoneSettingsAction(long zoneId, long cameraId, boolean troubleshoot) {
        this.zoneId = zoneId;
        this.cameraId = cameraId;
        this.troubleshoot = troubleshoot;
    }

    public void start(Activity activity) {
        activity.startActivity(SetupActivity.createSetupIntent(activity, zoneId, cameraId, troubleshoot));
    }
}
