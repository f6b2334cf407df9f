/*
 * Shows a dialog anchored to the bottom of the screen that runs a fingerprint scan on pre-P
 * devices and forwards each outcome to a FingerprintAuthCallback. On each resume it generates an
 * AES/CBC/PKCS7 key in the Android keystore that requires user authentication. It then initialises
 * an encrypting Cipher with that key and passes the cipher as the CryptoObject to
 * FingerprintManagerCompat.authenticate. If any of these steps fails, the dialog is dismissed.
 * Help, failure and error messages appear in a status line that a Handler clears after
 * DISMISS_DELAY_MS, and errors also dismiss the dialog. Pause, view destruction and detach cancel
 * the scan and any pending clear.
 */
package app.auth.fingerprint;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.norlenex.nubo.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@RequiresApi(23)
public class FingerprintDialogFragment extends DialogFragment {

    /**
     * May be null. Every listener checks for null before calling it, so without a callback, events
     * only update the status text.
     */
    private FingerprintAuthCallback callback;

    /**
     * initCipher reads the key under this alias, which matches the literal alias that initKey
     * generates under.
     */
    private static final String KEY_NAME = "cm_key";

    /**
     * 1000 ms, so a status message stays visible for one second before it is cleared.
     */
    private static final long DISMISS_DELAY_MS = 1000L;

    private static final int MAX_RETRY_COUNT = 15;

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Non-null only after startAuthentication has begun a scan. stopListening cancels it and then
     * sets it to null.
     */
    private androidx.core.os.CancellationSignal cancellationSignal;

    /**
     * stopListening clears this flag. When the flag is set, startAuthentication stops the previous
     * scan first.
     */
    private boolean isListening;

    /**
     * Replaced on every initKey call.
     */
    private KeyStore keyStore;

    /**
     * Initialised by initCipher and wrapped into the CryptoObject for the scan.
     */
    private Cipher cipher;

    private TextView statusText;

    /**
     * Holds the most recently posted status-clear task, so stopListening can remove it from the
     * handler.
     */
    private Runnable dismissRunnable;

    /**
     * Created in onViewCreated. showStatus and stopListening therefore require the view to exist.
     */
    private Handler handler;

    /**
     * Static entry point that the success listener uses to cancel the scan and close the dialog.
     */
    public static void dismissDialog(FingerprintDialogFragment fragment) {
        fragment.stopAndDismiss();
    }

    /**
     * First generates a fresh key. It then reads that key back by alias and initialises the cipher
     * for encryption with it. Any failure returns false, and createCryptoObject then returns null.
     */
    private boolean initCipher() {
        boolean initKeyResult = initKey();
        if (!initKeyResult) {
            return false;
        }

        try {
            // This transformation must match the block mode and padding allowed in the key spec
            // built by initKey, or cipher.init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties
                    .BLOCK_MODE_CBC +
                    "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return false;
        }

        try {
            // The keystore has to be loaded before getKey can be called on it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
            // The key requires user authentication, so this cipher is the object that the
            // fingerprint scan authorises.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }
    }

    /**
     * The scan is cancelled and any pending status task is removed before dismissing, so neither
     * can act on a closed dialog.
     */
    private void stopAndDismiss() {
        stopListening();
        dismiss();
    }

    /**
     * Each call replaces dismissRunnable, so stopListening can only remove the latest one; tasks
     * posted earlier stay queued. They are harmless because resetStatusThenDismiss checks that the
     * dialog is still showing.
     */
    private void showStatus(@NonNull final String status, final boolean shouldDismiss) {
        statusText.setText(status);
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                resetStatusThenDismiss(shouldDismiss);
            }
        };

        handler.postDelayed(dismissRunnable,
                DISMISS_DELAY_MS);
    }

    /**
     * Runs on every startAuthentication through initCipher, generating a new key under the same
     * alias each time. It returns false if the keystore or generator cannot be obtained, or if
     * generation fails, including on the unchecked ProviderException.
     */
    private boolean initKey() {
        keyStore = null;
        KeyGenerator keyGen;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);

            keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEY_STORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                KeyStoreException e) {
            return false;
        }

        try {
            keyStore.load(null);
            // Key use is limited to encrypt and decrypt with CBC and PKCS7 padding, and every use
            // requires the user to authenticate.
            keyGen.init(new KeyGenParameterSpec.Builder("cm_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGen.generateKey();

            return true;
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            return false;
        } catch (ProviderException e) {
            return false;
        }
    }

    /**
     * A null result makes startAuthentication dismiss the dialog without scanning.
     */
    @Nullable
    private FingerprintManagerCompat.CryptoObject createCryptoObject() {
        boolean cipherDataInitialized = initCipher();
        if (cipherDataInitialized) {
            return new FingerprintManagerCompat.CryptoObject(cipher);
        } else {
            return null;
        }
    }

    /**
     * Runs after DISMISS_DELAY_MS and acts only while getDialog() is non-null and reports isShowing().
     */
    private void resetStatusThenDismiss(final boolean shouldDismiss) {
        final boolean isShowing = getDialog
                () != null && getDialog().isShowing();
        if (isShowing) {
            statusText.setText("");
            // shouldDismiss is true for errors. It is false for help and not-recognised messages,
            // so the dialog stays open for another try.
            if (shouldDismiss) {
                stopAndDismiss();
            }
        }
    }

    /**
     * Only stops and dismisses; it does not call the callback itself.
     */
    private void onCancelClicked(View unused) {
        stopAndDismiss();
    }

    public static FingerprintDialogFragment newInstance() {
        return new FingerprintDialogFragment();
    }

    /**
     * Called on every onResume. It returns silently when the fragment has no context.
     */
    private void startAuthentication() {
        if (isListening) {
            stopListening();
        }
        if (getContext() == null) {
            return;
        }
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from
                (getContext());
        if (fingerprintManager == null) {
            return;
        }
        // This step generates the key and initialises the cipher synchronously on the calling
        // thread.
        FingerprintManagerCompat.CryptoObject cryptoObject = createCryptoObject();
        if (cryptoObject != null) {
            FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Every error shows its message and schedules dismissal. Codes for a system
                    // cancel or a user cancel map to onAuthCancelled; any other code goes to
                    // onAuthError unchanged.
                    setStatusText(FingerprintDialogFragment.this, errString.toString(),
                            true);
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                        if (getCallback(FingerprintDialogFragment.this) != null) {
                            getCallback(FingerprintDialogFragment.this)
                                    .onAuthCancelled(
                                    );
                        }
                    } else {
                        if (getCallback(FingerprintDialogFragment.this) != null) {
                            getCallback(FingerprintDialogFragment.this)
                                    .onAuthError(
                                            errorCode, errString);
                        }
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    // A help hint is shown for one second, and the scan keeps running.
                    setStatusText(FingerprintDialogFragment.this, helpString.toString(),
                            false);
                    if (getCallback(FingerprintDialogFragment.this) != null) {
                        getCallback(FingerprintDialogFragment.this)
                                .onAuthHelp(helpCode,
                                        helpString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // A finger that is read but not matched only shows a message, so the user can
                    // try again.
                    setStatusText
                            (FingerprintDialogFragment.this,
                                    getString(R.string.FingerprintNotRecognized),
                                    false);
                    if (getCallback(FingerprintDialogFragment.this) != null) {
                        getCallback(FingerprintDialogFragment.this)
                                .onAuthFailed();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    if (getCallback(FingerprintDialogFragment.this) != null) {
                        getCallback(FingerprintDialogFragment.this)
                                .onAuthSucceeded(
                                );
                    }
                    // The callback is told about success before the dialog closes, and no status
                    // text is shown.
                    dismissDialog(FingerprintDialogFragment.this);

                }
            };

            // The signal is stored so stopListening can cancel it. Flags are 0, and events arrive
            // on the main looper so the status view can be updated directly.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal = new androidx.core.os.CancellationSignal(), authCallback,
                    new Handler(Looper.getMainLooper()));
        } else {
            stopAndDismiss();
        }
    }

    /**
     * Both blocks check for null and reset their field, so repeated calls from pause, view
     * destruction and detach do nothing after the first one.
     */
    private void stopListening() {
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }

        if (cancellationSignal != null) {
            isListening = false;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Static accessors used by the anonymous authentication listener.
     */
    public static void setStatusText(FingerprintDialogFragment fragment, String status, boolean
            shouldDismiss) {
        fragment.showStatus(status, shouldDismiss);
    }

    public static FingerprintAuthCallback getCallback(FingerprintDialogFragment fragment) {
        return fragment.callback;
    }

    public void setCallback(@NonNull FingerprintAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fingerprint_dialog,
                container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the scan because statusText and the handler belong to the view being destroyed.
        stopListening();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the scan stops on every pause and restarts on the next resume.
        stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAuthentication();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes the dialog exists, which holds while a DialogFragment shows its dialog.
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full screen width and content height, combined with bottom gravity, a slide animation
        // and a dim behind.
        window.setLayout(getResources().getDisplayMetrics().widthPixels,
                WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.DialogAnimationBottom;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
        // Back presses and outside touches do not close the dialog. It closes through the cancel
        // button, an error, success, or a failed crypto setup.
        setCancelable(false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the looper of the thread running onViewCreated, the main thread, so delayed
        // status tasks touch views on that thread.
        handler = new Handler();
        final TextView dialogSubtitle = view.findViewById(R.id.text_subtitle);
        // Uses the same subtitle format as the BiometricPrompt path.
        dialogSubtitle.setText(String.format(getString(R.string.FingerprintDialogSubtitle), getString
                (R.string.app_name)));
        statusText = view.findViewById(R.id.text_status);
        final View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }
}
