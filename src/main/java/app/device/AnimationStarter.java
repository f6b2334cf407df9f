/*
 * Runnable that, when run, builds a WidthAnimation from itself and the view's current measured
 * width, applies the stored duration and listener, and starts it on the view.
 */
package app.device;

import android.view.View;
import android.view.animation.Animation;

public final class AnimationStarter implements Runnable {

    public final View view;
    public final int targetWidth;
    public final int duration;
    public final Animation.AnimationListener listener;

    public AnimationStarter(final View view, final int targetWidth, final int duration, final Animation.AnimationListener listener) {
        this.view = view;
        this.targetWidth = targetWidth;
        this.duration = duration;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Width is read at run time rather than in the constructor, so running this after layout
        // gives the measured value; before the view is measured it is 0.
        final int origin = view.getMeasuredWidth();
        final Animation animation = new WidthAnimation(this, origin);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

}
