package com.norlenex.nubo.data.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.norlenex.nubo.application.M2Application;

import app.mobile.core.data.manager.contract.UserManager;

import io.reactivex.Single;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The signed-in user's settings: the account id and the permissions the server granted.
 */
public class UserSettings {

    private static final String PERMISSIONS = "permissions";
    private static final String DETAILS = "details_enabled";

    private final SharedPreferences preferences;
    private final UserManager userManager;

    public UserSettings(SharedPreferences preferences, UserManager userManager) {
        this.preferences = preferences;
        this.userManager = userManager;
    }

    public Single<Integer> getAccountId() {
        return userManager.getUserId();
    }

    public void savePermissions(List<String> permissions) {
        preferences.edit().putStringSet(PERMISSIONS, new HashSet<>(permissions)).apply();
    }

    /**
     * What the server lets the user do.
     */
    public class Permissions {

        public boolean canControlPtz() {
            return preferences.getStringSet(PERMISSIONS, Collections.emptySet()).contains("CONTROL_PTZ");
        }
    }

    public Permissions getPermissions() {
        return new Permissions();
    }

    /**
     * Whether camera rows show their details; on unless turned off.
     */
    public boolean isDetailsEnabled() {
        return preferences.getBoolean(DETAILS, true);
    }

    /**
     * Whether this device has a microphone.
     */
    public boolean isMicrophoneSupported() {
        return M2Application.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
