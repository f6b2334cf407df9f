package com.norlenex.nubo.feature.common.button.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norlenex.nubo.R;

/**
 * A settings row: its title (android:text in the layout), a value, an icon, and a switch that
 * shows once the row is given a switch state or listener, and an arrow when it opens something.
 */
public class SettingsButton extends LinearLayout {

    private final TextView title;
    private final TextView value;
    private final ImageView icon;
    private final SwitchCompat toggle;
    private final View arrow;

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_settings_button, this, true);
        title = findViewById(R.id.settings_button_title);
        value = findViewById(R.id.settings_button_value);
        icon = findViewById(R.id.settings_button_icon);
        toggle = findViewById(R.id.settings_button_switch);
        arrow = findViewById(R.id.settings_button_arrow);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        title.setText(a.getText(0));
        a.recycle();
    }

    public void setValue(String text, int color) {
        value.setText(text);
        value.setTextColor(color);
    }

    public void setValueWithIcon(String text, int color, int drawableRes) {
        setValue(text, color);
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
    }

    public void setSwitchChecked(boolean checked) {
        toggle.setVisibility(View.VISIBLE);
        toggle.setChecked(checked);
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        toggle.setVisibility(View.VISIBLE);
        toggle.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggle.setEnabled(enabled);
    }

    public void setArrowVisible(boolean visible) {
        arrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
