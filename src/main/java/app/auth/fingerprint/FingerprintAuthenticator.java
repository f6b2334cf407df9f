package app.auth.fingerprint;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import b.b.h0;
import b.b.m0;

import com.norlenex.nubo.R;

/**
 * Picks the system BiometricPrompt on API 28 and above, and FingerprintDialogFragment below that.
 * Either way the outcome reaches the given callback.
 */
@m0(api = Build.VERSION_CODES.M)
public class FingerprintAuthenticator {
    private final Context context;

    public FingerprintAuthenticator(@h0 Context context) {
        this.context = context;
    }

    /**
     * The negative button reports onAuthCancelled. Results arrive on the main executor through
     * BiometricAuthCallback.
     */
    @m0(api = Build.VERSION_CODES.P)
    private void showBiometricPrompt(@h0 final FingerprintAuthCallback callback) {
        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.FingerprintDialogTitle))
                .setSubtitle(String.format(context.getString(R.string.FingerprintDialogSubtitle), context
                        .getString(R.string.app_name)))
                .setDescription(context.getString(R.string.FingerprintDialogDescription))
                .setNegativeButton(context.getString(R.string.Cancel), context.getMainExecutor(),
                        (
                                (dialogInterface, cancelButton) -> callback.onAuthCancelled
                                        ()))
                .build();
        biometricPrompt.authenticate(new CancellationSignal(), context.getMainExecutor(), new
                BiometricAuthCallback(callback));
    }

    /**
     * fragmentManager is used only below API 28, where the fallback dialog is shown.
     */
    public void authenticate2(@h0 b.o.a.g_2 fragmentManager, @h0 final FingerprintAuthCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showBiometricPrompt(callback);
        } else {
            FingerprintDialogFragment fragment = FingerprintDialogFragment.newInstance();
            fragment.setCallback(callback);
            fragment.w0(fragmentManager,
                    FingerprintDialogFragment.class.getName());
        }
    }
}
