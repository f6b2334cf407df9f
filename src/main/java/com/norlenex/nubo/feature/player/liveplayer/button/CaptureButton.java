/*
 * A button with two background resources set by its owner: activate enables it on the active
 * background, dismiss disables it on the inactive one, and reset is the same as activate. capture
 * plays the background's transition forward and back, but only when that background is a
 * TransitionDrawable. show and hide toggle visibility, and hide keeps the button's space in the
 * layout.
 */
package com.norlenex.nubo.feature.player.liveplayer.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The snapshot button of the live view: usable once a stream runs, and it flashes its background
 * on a capture.
 */
public class CaptureButton extends AppCompatButton {

    private static final int FLASH_MS = 150;

    private int activeBackground;
    private int inactiveBackground;

    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before activate or dismiss. Until then both fields are 0, and
     * setBackgroundResource(0) removes the background.
     */
    public void setBackgrounds(int activeBackground, int inactiveBackground) {
        this.activeBackground = activeBackground;
        this.inactiveBackground = inactiveBackground;
    }

    public void activate() {
        setEnabled(true);
        setBackgroundResource(activeBackground);
    }

    public void reset() {
        activate();
    }

    /**
     * Unusable until activated again.
     */
    public void dismiss() {
        setEnabled(false);
        setBackgroundResource(inactiveBackground);
    }

    public void capture() {
        Drawable background = getBackground();
        if (background instanceof TransitionDrawable) {
            ((TransitionDrawable) background).startTransition(FLASH_MS);
            // Reversed after FLASH_MS, so a capture moves to the second layer over 150 ms and back
            // over another 150 ms, about 300 ms in all.
            postDelayed(() -> ((TransitionDrawable) background).reverseTransition(FLASH_MS), FLASH_MS);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }
}
