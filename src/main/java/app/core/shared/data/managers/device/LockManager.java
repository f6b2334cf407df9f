package app.core.shared.data.managers.device;

import android.app.Activity;

import app.core.shared.ui.auth.FingerprintCallback;

/**
 * The app's lock: whether it is open, and a way to open it before a guarded action.
 */
public interface LockManager {

    boolean isUnlocked();

    void requestUnlock(Activity activity, FingerprintCallback callback);
}
