package app.mobile.client.ui.setup.action;

import android.app.Activity;

public class ZoneSettingsAction {

    public ZoneSettingsAction(long zoneId, long cameraId, boolean troubleshoot) {
    }

    public void start(Activity activity) {
    }
}
