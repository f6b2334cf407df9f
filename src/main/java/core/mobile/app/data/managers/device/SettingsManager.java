package core.mobile.app.data.managers.device;

import android.content.SharedPreferences;

/**
 * The app option that account settings switches: whether a zone swiped off the zones dashboard
 * is deleted; on unless turned off.
 */
public class SettingsManager {

    private static final String OPTION = "swipe_to_delete_enabled";

    private final SharedPreferences preferences;

    public SettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isOptionEnabled() {
        return preferences.getBoolean(OPTION, true);
    }

    public void setOptionEnabled(boolean enabled) {
        preferences.edit().putBoolean(OPTION, enabled).apply();
    }
}
