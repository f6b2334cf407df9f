/*
 * Sets a fixed visibility on a view when its animation ends and ignores start and repeat. For
 * example, View.GONE makes a faded-out view stop taking layout space.
 */
package app.mobile.core.ui.widget.animation.listener;

import android.view.View;
import android.view.animation.Animation;

/**
 * Gives the view this visibility once the animation ends.
 */
public class VisibilityAnimationListener implements Animation.AnimationListener {

    private final View view;
    private final int visibility;

    public VisibilityAnimationListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Android reports the end once, after any repeats, so the visibility changes only when the
        // animation is fully over.
        view.setVisibility(visibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
