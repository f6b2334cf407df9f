package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view a live stream plays in.
 */
public class VideoTextureView extends TextureView {

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the view with the stream's latest frame.
     */
    public void refresh() {
        invalidate();
    }
}
