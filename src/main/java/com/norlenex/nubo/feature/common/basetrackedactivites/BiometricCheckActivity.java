package com.norlenex.nubo.feature.common.basetrackedactivites;

import android.os.Bundle;

import com.norlenex.nubo.application.M2Application;

import core.mobile.app.data.managers.device.FingerprintAuthManager;
import core.mobile.app.ui.auth.AuthCallback;
import shared.mobile.app.navigation.Navigator;

/**
 * A screen that opens the next one once it is ready, behind the fingerprint lock when the user
 * turned it on.
 */
public abstract class BiometricCheckActivity extends BaseTrackedActivity {

    /**
     * Runs once the screen has been laid out.
     */
    protected void runWhenReady(Runnable runnable) {
        getWindow().getDecorView().post(runnable);
    }

    /**
     * With the lock on (and not yet passed), the screen opens only after the fingerprint check
     * passes; a failed check closes this screen and leaves the app locked.
     */
    protected void startScreenWithBiometricCheck(int screenId, Bundle extras) {
        FingerprintAuthManager lock = M2Application.getFingerprintAuthManager();
        if (lock.isUnlocked() || !lock.isAvailable() || !lock.isEnabled()) {
            Navigator.INSTANCE.startScreen(screenId, extras);
            return;
        }
        lock.authenticate(this, new AuthCallback() {
            @Override
            public void onAuthenticated() {
                Navigator.INSTANCE.startScreen(screenId, extras);
            }

            @Override
            public void onAuthenticationFailed() {
                finish();
            }
        });
    }
}
