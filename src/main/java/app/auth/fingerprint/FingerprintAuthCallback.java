package app.auth.fingerprint;

/**
 * The outcome of a fingerprint check. A finger that is not recognised (onAuthFailed) or a hint
 * (onAuthHelp) leaves the check running; the other three end it.
 */
public interface FingerprintAuthCallback {

    void onAuthSucceeded();

    void onAuthFailed();

    void onAuthHelp(int helpCode, CharSequence helpString);

    void onAuthError(int errorCode, CharSequence errString);

    void onAuthCancelled();
}
