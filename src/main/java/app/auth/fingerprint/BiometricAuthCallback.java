/*
 * Adapts the platform BiometricPrompt callback, available from API 28, to the app's own
 * FingerprintAuthCallback. The rest of the app then handles a single set of outcomes.
 */
package app.auth.fingerprint;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Passes the system prompt's results on to a FingerprintAuthCallback, the way
 * FingerprintDialogFragment does: errors 5 (canceled) and 10 (canceled by the user) count as
 * cancelled.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

    /**
     * Receives every forwarded event; it is set once at construction.
     */
    private final FingerprintAuthCallback callback;

    BiometricAuthCallback(FingerprintAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The two cancel codes go only to onAuthCancelled and never reach onAuthError. Every other
        // code is passed on with the system's message.
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
            callback.onAuthCancelled();
        } else {
            callback.onAuthError(errorCode, errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        callback.onAuthHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // The result object, including any crypto object in it, is dropped, and only the fact of
        // success is reported.
        callback.onAuthSucceeded();
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onAuthFailed();
    }
}
