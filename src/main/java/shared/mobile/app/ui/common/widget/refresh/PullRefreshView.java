/*
 * Detects a downward pull over its children. It takes over the gesture once the finger moves down
 * past the touch slop while the listener allows a refresh. On release it calls onRefresh if the
 * pull went beyond 64 dp.
 */
package shared.mobile.app.ui.common.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that asks its listener to refresh when pulled down far enough, while the listener
 * says a refresh may start.
 */
public class PullRefreshView extends FrameLayout {

    public interface RefreshListener {

        void onRefresh();

        boolean canRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private RefreshListener listener;
    private float startY;
    private boolean pulling;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            // Each gesture starts afresh; startY is the reference for both the slop check and the
            // final distance.
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && listener != null) {
            // Checked on each move until it turns true; after that, the gesture's events go to
            // onTouchEvent instead.
            pulling = event.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && listener.canRefresh();
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && pulling) {
            pulling = false;
            // 64 dp in pixels: on a screen with density 3, the pull must go beyond 192 px.
            if (event.getY() - startY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                listener.onRefresh();
            }
        }
        // Returning true keeps the rest of the gesture's events coming here.
        return true;
    }
}
