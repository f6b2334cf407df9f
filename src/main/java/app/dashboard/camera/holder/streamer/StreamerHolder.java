/*
 * Base for camera-row holders. Each subclass's bind receives a Bundle and calls these helpers in
 * order: bindCameraView or bindCameraInfo first, then its own visibility changes, then
 * setStreamerVisible and setActive. A bind only sets the views it names, so any view it leaves
 * alone keeps whatever visibility an earlier bind gave the same binding.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.model.WifiStatus;

import app.events.Camera;
import app.events.MobileStatus;
import app.mobile.core.databinding.ItemCameraBinding;
import dashboard.DashboardFragment;
import io.reactivex.disposables.CompositeDisposable;
import sdk.player.AudioDuplexMode;

/**
 * Shows a camera row in one of its states.
 */
public abstract class StreamerHolder {

    /**
     * Groups what one bind needs for a row; every field is final and set once in the constructor.
     */
    public static class Bundle {

        public final ItemCameraBinding binding;
        public final Camera camera;
        public final int size;
        public final CompositeDisposable disposables;
        public final AudioDuplexMode audioMode;
        /**
         * Private, so holders reach it only through setActive; it may be null.
         */
        private final DashboardFragment.KeepOnListener keepOnListener;

        public Bundle(ItemCameraBinding binding, Camera camera, int size, CompositeDisposable disposables,
                      AudioDuplexMode audioMode, DashboardFragment.KeepOnListener keepOnListener) {
            this.binding = binding;
            this.camera = camera;
            this.size = size;
            this.disposables = disposables;
            this.audioMode = audioMode;
            this.keepOnListener = keepOnListener;
        }

        /**
         * A row that streams keeps the screen on.
         */
        public void setActive(boolean active) {
            // A null listener turns setActive into a no-op, so a row without one still binds
            // normally.
            if (keepOnListener != null) {
                keepOnListener.onKeepOnChanged(active);
            }
        }
    }

    /**
     * The shown subclasses each finish by calling setStreamerVisible and setActive with matching
     * values.
     */
    public abstract void bind(Bundle bundle);

    /**
     * A row that shows only what is known of the camera, which can be retried.
     */
    protected void bindCameraInfo(ItemCameraBinding binding, Camera camera) {
        // UpdatingCameraHolder calls this and then hides retry again, so the later call wins.
        binding.retryButton.setVisibility(View.VISIBLE);
        binding.controlsBar.setVisibility(View.GONE);
        binding.controlsShade.setVisibility(View.GONE);
    }

    /**
     * A row that can show the camera's stream.
     */
    protected void bindCameraView(ItemCameraBinding binding, Camera camera) {
        // Only the retry button changes here; the controls bar and shade keep their last
        // visibility.
        binding.retryButton.setVisibility(View.GONE);
    }

    protected void showWifiStatus(TextView view, WifiStatus status) {
        // The state is shown by its enum constant name as written in code, not as translated text.
        view.setText(view.getContext().getString(R.string.WifiStatusLine, status.getSsid(), status.getState().name()));
    }

    protected void showMobileStatus(TextView view, MobileStatus status) {
        // Same form as the Wi-Fi line, with the operator name and the state's enum constant name.
        view.setText(view.getContext().getString(R.string.MobileStatusLine, status.getOperatorName(), status.getState().name()));
    }

    /**
     * The state overlay shows while the stream view does not.
     */
    protected void setStreamerVisible(ItemCameraBinding binding, boolean visible) {
        // Passing true hides the icon and text, and passing false shows them; the stream views
        // themselves are set by each subclass.
        binding.stateIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
        binding.stateText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the buttons of a row that plays nothing.
     */
    protected void hideStreamButtons(ItemCameraBinding binding) {
        binding.liveButton.setVisibility(View.GONE);
        binding.recordButton.setVisibility(View.GONE);
        binding.playButton.setVisibility(View.GONE);
        binding.snapshotButton.setVisibility(View.GONE);
        binding.muteButton.setVisibility(View.GONE);
        binding.removeButton.setVisibility(View.GONE);
        // INVISIBLE, not GONE, so the video area keeps its size while the overlay shows in its
        // place.
        binding.videoView.setVisibility(View.INVISIBLE);
        binding.loadingBackground.setVisibility(View.GONE);
        binding.loadingAnimation.setVisibility(View.GONE);
    }
}
