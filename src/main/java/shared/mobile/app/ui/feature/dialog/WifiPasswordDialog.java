/*
 * Builds its content in onCreate from dialog_wifi_password, showing the SSID of the given network
 * above a password field. The text is read only when Connect is pressed and is passed on
 * unchanged, even if empty. Cancel dismisses without calling the listener.
 */
package shared.mobile.app.ui.feature.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.model.WifiStatus;

/**
 * Asks for the password of a secured network; Connect hands it on and closes the dialog.
 */
public class WifiPasswordDialog extends Dialog {

    public interface PasswordListener {

        void onPasswordEntered(String password);
    }

    private final WifiStatus network;
    private final PasswordListener listener;

    public WifiPasswordDialog(Context context, WifiStatus network, PasswordListener listener) {
        super(context);
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_password);
        ((TextView) findViewById(R.id.network_name)).setText(network.getSsid());
        final EditText password = findViewById(R.id.password_input);
        findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        findViewById(R.id.connect_button).setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs; the field is read afterwards and
            // still holds the typed text.
            dismiss();
            listener.onPasswordEntered(password.getText().toString());
        });
    }
}
