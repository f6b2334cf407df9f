/*
 * Animates a view's width by writing an interpolated value into its layout params on each frame
 * and asking for a new layout, with the target width read from the starter.
 */
package app.device;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's width from the origin to the starter's target width.
 */
public class WidthAnimation extends Animation {

    private final AnimationStarter starter;
    private final int origin;

    public WidthAnimation(AnimationStarter starter, int origin) {
        this.starter = starter;
        this.origin = origin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // E.g. origin 100, target 300 and interpolated time 0.5 give 100 + 200 * 0.5 = 200; the
        // int cast truncates toward zero.
        starter.view.getLayoutParams().width = (int) (origin + (starter.targetWidth - origin) * interpolatedTime);
        starter.view.requestLayout();
    }
}
