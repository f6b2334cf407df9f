package com.norlenex.nubo.feature.common.button.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenex.nubo.R;

/**
 * A settings row: its title (the android:text attribute), a value, and an arrow when it opens
 * something.
 */
public class SettingsButton extends LinearLayout {

    private final TextView valueView;
    private final View arrowView;

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_settings_button, this, true);
        valueView = findViewById(R.id.settings_button_value);
        arrowView = findViewById(R.id.settings_button_arrow);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.settings_button_title)).setText(array.getText(0));
        array.recycle();
    }

    public void setValue(String value, int color) {
        valueView.setText(value);
        valueView.setTextColor(color);
    }

    public void setArrowVisible(boolean visible) {
        arrowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
