package app.mobile.core.ui.zone.settings;

import android.app.Activity;

/**
 * Placeholder for the start of a Nubo camera's setup in a zone (issue 13).
 */
public class ZoneSettingsAction {

    public ZoneSettingsAction(long zoneId, long cameraId, boolean troubleshoot) {
    }

    public void start(Activity activity) {
    }
}
