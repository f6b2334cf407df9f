package app.mobile.client.ui.setup.action;

import android.app.Activity;

import com.norlenex.nubo.feature.setup.SetupActivity;

/**
 * Starts the setup of a Nubo camera over its hotspot (cameraId -1 for a new camera); once the
 * connection is established it goes on to troubleshooting when that is what it was started for.
 */
public class ZoneSettingsAction {

    private final long cameraId;
    private final boolean troubleshoot;

    public ZoneSettingsAction(long zoneId, long cameraId, boolean troubleshoot) {
        this.cameraId = cameraId;
        this.troubleshoot = troubleshoot;
    }

    public void start(Activity activity) {
        activity.startActivity(SetupActivity.createConnectionIntent(activity, cameraId, troubleshoot));
    }
}
