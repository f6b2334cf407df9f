package com.norlenex.nubo.feature.common.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows a loading state. "Enabled" is its look: it stays clickable either way.
 */
public class LoadingButtonView extends AppCompatButton {

    private boolean loading;

    public LoadingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        loading = true;
        setActivated(false);
        setAlpha(0.5f);
    }

    public void resetState() {
        loading = false;
        setAlpha(1f);
    }

    public void setButtonEnabled(boolean enabled) {
        setActivated(enabled);
    }
}
