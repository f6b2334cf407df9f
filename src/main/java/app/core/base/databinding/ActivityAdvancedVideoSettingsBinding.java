/*
 * Binds the advanced video settings screen, finding every view once by id in the constructor. It
 * covers the rows for rotation, exposure, backlight and night view with their dividers, a settings
 * container with a restore-defaults button, and a status container with its text and loading
 * animation.
 */
package app.core.base.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

public class ActivityAdvancedVideoSettingsBinding extends HandWrittenBinding {

    public final View backButton;
    public final SettingsButton rotationRow;
    public final SettingsButton exposureRow;
    public final SettingsButton backlightRow;
    public final SettingsButton nightviewRow;
    /**
     * There are three divider fields for four rows, and night view has none.
     */
    public final View rotationDivider;
    public final View exposureDivider;
    public final View backlightDivider;
    public final View settingsContainer;
    public final View restoreDefaultsButton;
    /**
     * statusText and loadingAnimation are looked up from root, not from statusContainer, so they
     * are found wherever they sit in the layout tree.
     */
    public final View statusContainer;
    public final TextView statusText;
    /**
     * AnimatedImageView is an app widget. The layout's view must be of that type, or this
     * assignment throws ClassCastException.
     */
    public final AnimatedImageView loadingAnimation;

    public ActivityAdvancedVideoSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        rotationRow = root.findViewById(R.id.rotation_row);
        exposureRow = root.findViewById(R.id.exposure_row);
        backlightRow = root.findViewById(R.id.backlight_row);
        nightviewRow = root.findViewById(R.id.nightview_row);
        rotationDivider = root.findViewById(R.id.rotation_divider);
        exposureDivider = root.findViewById(R.id.exposure_divider);
        backlightDivider = root.findViewById(R.id.backlight_divider);
        settingsContainer = root.findViewById(R.id.settings_container);
        restoreDefaultsButton = root.findViewById(R.id.restore_defaults_button);
        statusContainer = root.findViewById(R.id.status_container);
        statusText = root.findViewById(R.id.status_text);
        loadingAnimation = root.findViewById(R.id.loading_animation);
    }
}
