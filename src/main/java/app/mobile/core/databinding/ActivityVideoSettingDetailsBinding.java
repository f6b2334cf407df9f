package app.mobile.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

public class ActivityVideoSettingDetailsBinding extends ViewDataBinding {

    public final View backButton;
    public final TextView titleText;
    public final TextView descriptionText;
    public final LinearLayout optionsContainer;
    public final View sliderContainer;
    public final SettingsButton sliderValueButton;
    public final SeekBar slider;
    public final View loadingOverlay;
    public final AnimatedImageView loadingAnimation;

    public ActivityVideoSettingDetailsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        titleText = root.findViewById(R.id.title_text);
        descriptionText = root.findViewById(R.id.description_text);
        optionsContainer = root.findViewById(R.id.options_container);
        sliderContainer = root.findViewById(R.id.slider_container);
        sliderValueButton = root.findViewById(R.id.slider_value_button);
        slider = root.findViewById(R.id.slider);
        loadingOverlay = root.findViewById(R.id.loading_overlay);
        loadingAnimation = root.findViewById(R.id.loading_animation);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
