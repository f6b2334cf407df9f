/*
 * Controls a button and its progress view, both found by id inside a container. showProgress saves
 * the button's width and text, disables the button, and posts an AnimationStarter with the
 * button's height and 300 ms. reset restores the saved width and label and enables the button
 * again, so it depends on a prior showProgress for the width.
 */
package shared.mobile.app.ui.widget.button;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlenex.nubo.R;

import app.device.AnimationStarter;

/**
 * The purple action button in its container: a click shows the progress and shrinks the button
 * to a circle around it.
 */
public class ButtonView implements PurpleButtonView {

    private static final int SHRINK_DURATION_MS = 300;

    private final ViewGroup container;
    private final Button button;
    private final View progress;
    /**
     * Width before shrinking. It stays 0 until showProgress runs, and in that case reset leaves
     * the layout width alone.
     */
    private int width;
    private String label;

    /**
     * Wires the button in this container and labels it.
     */
    public static ButtonView setup(ViewGroup container, String label) {
        ButtonView button = new ButtonView(container);
        button.setLabel(label);
        return button;
    }

    public ButtonView(ViewGroup container) {
        this.container = container;
        this.button = container.findViewById(R.id.purple_button);
        this.progress = container.findViewById(R.id.purple_button_progress);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
        button.setText(label);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    @Override
    public void click() {
        button.performClick();
    }

    @Override
    public void showProgress() {
        width = button.getWidth();
        // Saves the text on screen, which may differ from the last setLabel, so reset restores
        // what was shown.
        label = button.getText().toString();
        button.setEnabled(false);
        button.setText("");
        progress.setVisibility(View.VISIBLE);
        // Posting defers the animation to a later pass of the main loop instead of starting it
        // inside this call.
        button.post(new AnimationStarter(button, button.getHeight(), SHRINK_DURATION_MS, null));
    }

    @Override
    public void reset(boolean enabled) {
        button.clearAnimation();
        if (width > 0) {
            button.getLayoutParams().width = width;
            button.requestLayout();
        }
        progress.setVisibility(View.GONE);
        button.setText(label);
        button.setEnabled(true);
        button.setActivated(enabled);
    }

    @Override
    public void prepareExpand() {
        progress.setVisibility(View.GONE);
    }
}
