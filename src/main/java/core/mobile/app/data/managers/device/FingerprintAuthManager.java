package core.mobile.app.data.managers.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import app.auth.fingerprint.FingerprintAuthCallback;
import app.auth.fingerprint.FingerprintAuthenticator;
import app.core.shared.data.managers.device.LockManager;
import app.core.shared.ui.auth.FingerprintCallback;
import app.log.Logger;
import app.mobile.client.data.repository.managers.SecuritySettings;
import core.mobile.app.ui.auth.AuthCallback;

/**
 * The app's fingerprint lock: whether the device can check a fingerprint, whether the user turned
 * the lock on, and whether a check has passed since the app started.
 */
public class FingerprintAuthManager implements LockManager, SecuritySettings {

    private static final String TAG = "FingerprintAuthManager";
    private static final String ENABLED = "fingerprint_lock_enabled";

    private final Context context;
    private final SharedPreferences preferences;
    private volatile boolean unlocked;

    public FingerprintAuthManager(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * True when the device has a fingerprint sensor and at least one enrolled finger.
     */
    public boolean isAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManagerCompat fingerprints = FingerprintManagerCompat.from(context);
        return fingerprints.isHardwareDetected() && fingerprints.hasEnrolledFingerprints();
    }

    @Override
    public boolean isSupported() {
        return isAvailable();
    }

    @Override
    public boolean isEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    @Override
    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Asks for the fingerprint over the activity. A finger that is not recognised may try again;
     * an error or a cancel fails the check, and a passed check unlocks the app.
     */
    public void authenticate(Activity activity, AuthCallback callback) {
        new FingerprintAuthenticator(activity).authenticate(((FragmentActivity) activity).getSupportFragmentManager(),
                new FingerprintAuthCallback() {
                    @Override
                    public void onAuthSucceeded() {
                        unlocked = true;
                        callback.onAuthenticated();
                    }

                    @Override
                    public void onAuthFailed() {
                        Logger.info(TAG, "authenticate()::Not recognised");
                    }

                    @Override
                    public void onAuthHelp(int helpCode, CharSequence helpString) {
                        Logger.info(TAG, "authenticate()::" + helpString);
                    }

                    @Override
                    public void onAuthError(int errorCode, CharSequence errString) {
                        Logger.warn(TAG, "authenticate()::Error " + errorCode + ": " + errString);
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthCancelled() {
                        callback.onAuthenticationFailed();
                    }
                });
    }

    /**
     * With the lock on, asks for the fingerprint; with it off there is nothing to pass.
     */
    @Override
    public void requestUnlock(Activity activity, FingerprintCallback callback) {
        if (isEnabled() && isAvailable()) {
            authenticate(activity, callback);
        } else {
            callback.onUnlocked();
        }
    }
}
