/*
 * Starts fingerprint authentication and picks the UI by platform level. On API 28 and later it
 * shows the system BiometricPrompt and hands the callback to a BiometricAuthCallback. Below that
 * it shows a FingerprintDialogFragment through the given FragmentManager, with the callback set on
 * the fragment. The only state kept is the Context, used for strings and the main executor.
 */
package app.auth.fingerprint;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.norlenex.nubo.R;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthenticator {
    private final Context context;

    public FingerprintAuthenticator(@NonNull Context context) {
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void showBiometricPrompt(@NonNull final FingerprintAuthCallback callback) {
        // The subtitle fills the FingerprintDialogSubtitle format string with the app name. The
        // negative button reports onAuthCancelled on the main executor.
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
        // A new CancellationSignal is created here and not stored, so this class keeps no way to
        // cancel the prompt later.
        biometricPrompt.authenticate(new CancellationSignal(), context.getMainExecutor(), new
                BiometricAuthCallback(callback));
    }

    public void authenticate(@NonNull androidx.fragment.app.FragmentManager fragmentManager, @NonNull final FingerprintAuthCallback callback) {
        // fragmentManager is only used on the pre-P branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showBiometricPrompt(callback);
        } else {
            FingerprintDialogFragment fragment = FingerprintDialogFragment.newInstance();
            fragment.setCallback(callback);
            // The class name is the fragment tag.
            fragment.show(fragmentManager,
                    FingerprintDialogFragment.class.getName());
        }
    }
}
