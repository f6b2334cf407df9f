/*
 * Holds the video setting details screen's views: header texts, a container for options, a slider
 * area with its value button, and a loading overlay with its animation. Each is looked up by id
 * once in the constructor into a final field.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

public class ActivityVideoSettingDetailsBinding extends HandWrittenBinding {

    public final View backButton;
    public final TextView titleText;
    public final TextView descriptionText;
    public final LinearLayout optionsContainer;
    public final View sliderContainer;
    public final SettingsButton sliderValueButton;
    public final SeekBar slider;
    public final View loadingOverlay;
    public final AnimatedImageView loadingAnimation;

    /**
     * Nothing here binds data; the fields are only view references.
     */
    public ActivityVideoSettingDetailsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        titleText = root.findViewById(R.id.title_text);
        descriptionText = root.findViewById(R.id.description_text);
        optionsContainer = root.findViewById(R.id.options_container);
        sliderContainer = root.findViewById(R.id.slider_container);
        // SettingsButton and AnimatedImageView are custom view classes. The layout must declare
        // those exact types at these ids, or the assignment throws ClassCastException.
        sliderValueButton = root.findViewById(R.id.slider_value_button);
        slider = root.findViewById(R.id.slider);
        loadingOverlay = root.findViewById(R.id.loading_overlay);
        loadingAnimation = root.findViewById(R.id.loading_animation);
    }
}
