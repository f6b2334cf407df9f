/*
 * Binds the advanced camera info screen: a back button, SettingsButton rows for model, firmware,
 * MAC address, IP address, username and password, and two divider views. All lookups happen once
 * in the constructor.
 */
package app.core.base.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

public class ActivityAdvancedCameraInfoBinding extends HandWrittenBinding {

    public final View backButton;
    public final SettingsButton modelRow;
    public final SettingsButton firmwareRow;
    public final SettingsButton macAddressRow;
    public final SettingsButton ipAddressRow;
    public final SettingsButton usernameRow;
    public final SettingsButton passwordRow;
    /**
     * Only the username and password rows have divider fields of their own.
     */
    public final View usernameDivider;
    public final View passwordDivider;

    /**
     * A view whose type differs from its field, such as a plain View where a SettingsButton is
     * expected, throws ClassCastException on assignment.
     */
    public ActivityAdvancedCameraInfoBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        modelRow = root.findViewById(R.id.model_row);
        firmwareRow = root.findViewById(R.id.firmware_row);
        macAddressRow = root.findViewById(R.id.mac_address_row);
        ipAddressRow = root.findViewById(R.id.ip_address_row);
        usernameRow = root.findViewById(R.id.username_row);
        passwordRow = root.findViewById(R.id.password_row);
        usernameDivider = root.findViewById(R.id.username_divider);
        passwordDivider = root.findViewById(R.id.password_divider);
    }
}
