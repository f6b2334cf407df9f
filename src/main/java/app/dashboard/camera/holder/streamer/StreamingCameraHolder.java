/*
 * Binds a row whose preview plays. The loading views are stopped and hidden, while the video,
 * snapshot and mute button show. The mute button doubles as the talk toggle.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

import com.norlenex.nubo.R;

/**
 * A row whose preview plays; speaking marks the talk button while the user talks.
 */
public class StreamingCameraHolder extends StreamerHolder {

    /**
     * Fixed per instance: the tracker builds one with false for the streaming state and one with
     * true for the speaking state.
     */
    private final boolean speaking;

    public StreamingCameraHolder(boolean speaking) {
        this.speaking = speaking;
    }

    @Override
    public void bind(Bundle bundle) {
        bindCameraView(bundle.binding, bundle.camera);
        // Stops the loading animation that the starting state runs before the view is hidden.
        bundle.binding.loadingAnimation.stopAnimating();
        bundle.binding.loadingBackground.setVisibility(View.GONE);
        bundle.binding.loadingAnimation.setVisibility(View.GONE);
        bundle.binding.recordButton.setVisibility(View.GONE);
        bundle.binding.videoView.setVisibility(View.VISIBLE);
        bundle.binding.snapshotButton.setVisibility(View.VISIBLE);
        bundle.binding.muteButton.setVisibility(View.VISIBLE);
        // For example, while the user speaks the button reads End, and tapping it is the way out
        // of talking.
        bundle.binding.muteButton.setText(speaking ? R.string.End : R.string.Talk);
        setStreamerVisible(bundle.binding, true);
        bundle.setActive(true);
    }
}
