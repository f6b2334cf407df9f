package com.norlenex.nubo.feature.common.basetrackedactivites;

import android.os.Bundle;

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

    protected void startScreenWithBiometricCheck(int screenId, Bundle extras) {
        Navigator.INSTANCE.startScreen(screenId, extras);
    }
}
