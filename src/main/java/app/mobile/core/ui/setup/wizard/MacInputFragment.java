/*
 * Takes a MAC address that is either typed in or pulled from scanned QR contents by the MAC
 * pattern. The scanned value is kept in a field so a view built later still shows it. On submit
 * the whole trimmed input must match the pattern before the listener gets it. Nothing is sent
 * while no listener is set.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera's MAC address, typed or read from the QR code on the camera.
 */
public class MacInputFragment extends WizardStepFragment {

    /**
     * Six pairs of hex digits, each followed by an optional ':' or '-', except the last pair.
     * Separators may be mixed. The lookarounds stop a match that starts or ends inside a longer
     * hex run, so "SN001122334455X" yields "001122334455".
     */
    private static final Pattern MAC = Pattern.compile("(?<![0-9A-Fa-f])([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}(?![0-9A-Fa-f])");

    public interface OnMacSubmittedListener {
        void onMacSubmitted(String macAddress);
    }

    private OnMacSubmittedListener listener;
    /**
     * Null until setMacAddress runs. It becomes "" when the scanned contents hold no address.
     */
    private String scanned;

    public static MacInputFragment newInstance() {
        return new MacInputFragment();
    }

    public void setOnMacSubmittedListener(OnMacSubmittedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the MAC address out of what the QR code holds (the bare address or a text with it).
     */
    public void setMacAddress(String contents) {
        // Only the first address found is kept. Null contents are treated as empty text.
        Matcher matcher = MAC.matcher(contents == null ? "" : contents);
        scanned = matcher.find() ? matcher.group() : "";
        // With no view yet, only the field is set, and onViewCreated copies it into the input
        // later.
        if (root != null) {
            ((EditText) root.findViewById(R.id.wizard_step_input)).setText(scanned);
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.AddByMacAddress;
    }

    @Override
    public int getStepCode() {
        return 8;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.EnterMacAddressMessage));
        EditText mac = view.findViewById(R.id.wizard_step_input);
        mac.setVisibility(View.VISIBLE);
        mac.setHint(R.string.MacAddress);
        if (scanned != null) {
            mac.setText(scanned);
        }
        TextView error = view.findViewById(R.id.wizard_step_error);
        // This only starts the scanner for the host activity. The result does not come back into
        // this fragment through this line.
        addOption(getString(R.string.ScanQrCode), v -> new IntentIntegrator(getActivity()).initiateScan());
        button(R.string.AddCamera, v -> {
            String value = mac.getText().toString().trim();
            // matches() needs the whole trimmed text to be an address. With a valid value and no
            // listener, nothing happens and a shown error stays visible.
            if (!MAC.matcher(value).matches()) {
                error.setText(R.string.InvalidMacAddress);
                error.setVisibility(View.VISIBLE);
            } else if (listener != null) {
                error.setVisibility(View.GONE);
                listener.onMacSubmitted(value);
            }
        });
    }
}
