/*
 * Holds typed references to the account settings layout's views. Each one is looked up once by id
 * from the root in the constructor and kept in a final field. The root must come from a layout
 * that carries these ids; an id missing from it leaves that field null.
 */
package core.mobile.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

public class ActivityAccountSettingsBinding extends HandWrittenBinding {

    public final View backButton;
    public final View accountSectionHeader;
    public final View accountSection;
    /**
     * Fields typed SettingsButton rely on the generic findViewById: the assignment casts the found
     * view, so a view of another class under that id throws ClassCastException when the binding is
     * built.
     */
    public final SettingsButton emailItem;
    public final SettingsButton changePasswordItem;
    public final SettingsButton userDetailsItem;
    public final SettingsButton helpdeskSwitch;
    public final SettingsButton fingerprintSwitch;
    public final SettingsButton preferenceSwitch;
    public final SettingsButton firstAppItem;
    public final SettingsButton secondAppItem;
    public final SettingsButton versionItem;
    public final SettingsButton logoutItem;

    public ActivityAccountSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        accountSectionHeader = root.findViewById(R.id.account_section_header);
        accountSection = root.findViewById(R.id.account_section);
        emailItem = root.findViewById(R.id.email_item);
        changePasswordItem = root.findViewById(R.id.change_password_item);
        userDetailsItem = root.findViewById(R.id.user_details_item);
        helpdeskSwitch = root.findViewById(R.id.helpdesk_switch);
        fingerprintSwitch = root.findViewById(R.id.fingerprint_switch);
        preferenceSwitch = root.findViewById(R.id.preference_switch);
        firstAppItem = root.findViewById(R.id.first_app_item);
        secondAppItem = root.findViewById(R.id.second_app_item);
        versionItem = root.findViewById(R.id.version_item);
        logoutItem = root.findViewById(R.id.logout_item);
    }
}
