/*
 * Builds a settings row inside this LinearLayout by inflating the row's children into itself. The
 * title comes from XML attributes, with app:title preferred over android:text. One set of views
 * serves two modes: a value text with an optional leading icon and an arrow, or a switch.
 * showSwitch hides the value and arrow, and no method here switches back. setEnabled passes the
 * state down to the switch, title and value so they draw as disabled together.
 */
package com.norlenex.nubo.feature.common.button.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenex.nubo.R;

/**
 * A settings row: a title (app:title or android:text), then a value (with an optional icon) and an
 * arrow, or a switch, shown by app:switchRow or once the row is given a switch listener.
 */
public class SettingsButton extends LinearLayout {

    private final TextView titleView;
    private final TextView valueView;
    private final CompoundButton switchView;
    private final View arrowView;

    public SettingsButton(Context context) {
        this(context, null);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.standard_16dp);
        setPadding(padding, padding, padding, padding);
        // attachToRoot true puts the inflated children straight into this layout, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_settings_button, this, true);
        titleView = findViewById(R.id.settings_button_title);
        valueView = findViewById(R.id.settings_button_value);
        switchView = findViewById(R.id.settings_button_switch);
        arrowView = findViewById(R.id.settings_button_arrow);
        // attrs is null when the one-argument constructor is used. obtainStyledAttributes then
        // gives defaults, so the title is null, which shows as empty text, and the switch stays
        // hidden.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsButton);
        CharSequence title = a.getText(R.styleable.SettingsButton_title);
        titleView.setText(title != null ? title : a.getText(R.styleable.SettingsButton_android_text));
        if (a.getBoolean(R.styleable.SettingsButton_switchRow, false)) {
            showSwitch();
        }
        // Recycled only after all reads, since a TypedArray can't be used once it is returned to
        // the pool.
        a.recycle();
    }

    public void setTitle(String title, int color) {
        titleView.setText(title);
        titleView.setTextColor(color);
    }

    public void setValue(String value, int color) {
        valueView.setText(value);
        valueView.setTextColor(color);
        // Clears any icon left by an earlier setValueWithIcon, so a plain value never keeps a
        // stale icon; setValueWithIcon sets the icon again right after this.
        valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Only the value is made visible; the switch and arrow keep whatever visibility they had.
        valueView.setVisibility(VISIBLE);
    }

    public void setValueWithIcon(String value, int color, int iconRes) {
        setValue(value, color);
        valueView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    /**
     * Only the arrow reflects clickability; the row's own click handling is not changed here.
     */
    public void setClickableStyle(boolean clickable) {
        setArrowVisible(clickable);
    }

    public void setArrowVisible(boolean visible) {
        arrowView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showSwitch() {
        valueView.setVisibility(GONE);
        arrowView.setVisibility(GONE);
        switchView.setVisibility(VISIBLE);
    }

    /**
     * CompoundButton calls its change listener for programmatic changes too, so after
     * setSwitchListener this fires the listener whenever the state actually changes.
     */
    public void setSwitchChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        showSwitch();
        switchView.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The arrow isn't included, so a disabled row keeps its arrow as it was.
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        titleView.setEnabled(enabled);
        valueView.setEnabled(enabled);
    }
}
