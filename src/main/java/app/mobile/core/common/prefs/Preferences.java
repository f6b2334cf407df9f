/*
 * A single-instance enum that reads the last login email from the app's shared preferences each
 * time getLastLogin is called, and wraps it in a LastLogin value.
 */
package app.mobile.core.common.prefs;

import com.norlenex.nubo.application.M2Application;

/**
 * App preferences read outside the managers.
 */
public enum Preferences {
    INSTANCE;

    public static final String LAST_LOGIN_EMAIL = "last_login_email";

    public LastLogin getLastLogin() {
        // A missing key yields an empty string.
        return new LastLogin(M2Application.getPreferences().getString(LAST_LOGIN_EMAIL, ""));
    }

    public static class LastLogin {

        private final String email;

        LastLogin(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }
    }
}
