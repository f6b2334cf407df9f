/*
 * Binds the firmware settings layout by looking up each view once by id from the root and keeping
 * it in a final field; a missing id leaves its field null.
 */
package core.mobile.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

public class FirmwareSettingsBinding extends HandWrittenBinding {

    public final View backButton;
    public final View upgradeButton;
    /**
     * Declared as TextView, unlike the plain View upgrade button, so callers can set its text; the
     * view under this id must therefore be a TextView.
     */
    public final TextView changeLogButton;
    public final View progressLayout;
    public final TextView progressTitle;
    public final TextView progressText;
    public final SettingsButton revisionItem;
    public final SettingsButton firmwareItem;

    public FirmwareSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        upgradeButton = root.findViewById(R.id.upgrade_button);
        changeLogButton = root.findViewById(R.id.change_log_button);
        progressLayout = root.findViewById(R.id.progress_layout);
        progressTitle = root.findViewById(R.id.progress_title);
        progressText = root.findViewById(R.id.progress_text);
        revisionItem = root.findViewById(R.id.revision_item);
        firmwareItem = root.findViewById(R.id.firmware_item);
    }
}
