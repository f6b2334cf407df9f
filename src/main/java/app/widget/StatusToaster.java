/*
 * Shows a message in one TextView and hides it after a delay. Every change is posted to the
 * main-thread handler, so any thread may call in. Each show first cancels a pending hide, so a
 * newer message gets its full time and a persistent one is not cut short by an older timer.
 */
package app.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norlenex.nubo.R;

import app.device.ColorResolver;

/**
 * A status line over the video: messages and errors show for a while, a persistent one until
 * hidden.
 */
public class StatusToaster {

    /**
     * Time a timed message stays up, in milliseconds.
     */
    private static final long SHOW_MS = 3000;

    private final TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks cancels exactly the hide that was scheduled.
     */
    private final Runnable hideTask = this::hide;

    public StatusToaster(TextView view) {
        this.view = view;
    }

    public void hide() {
        handler.post(() -> {
            handler.removeCallbacks(hideTask);
            view.setVisibility(View.GONE);
        });
    }

    public void showMessage(String message) {
        show(message, R.color.white, true);
    }

    public void showPersistent(String message) {
        show(message, R.color.accent, false);
    }

    public void showError(String message) {
        show(message, R.color.error_red, true);
    }

    private void show(String message, int color, boolean timed) {
        handler.post(() -> {
            handler.removeCallbacks(hideTask);
            view.setText(message);
            view.setTextColor(ColorResolver.getColor(color));
            view.setVisibility(View.VISIBLE);
            if (timed) {
                handler.postDelayed(hideTask, SHOW_MS);
            }
        });
    }
}
