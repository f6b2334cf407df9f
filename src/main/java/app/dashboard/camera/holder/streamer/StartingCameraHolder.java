/*
 * Binds a row while its preview starts. The video view and loading animation show, record and play
 * are gone, and snapshot and mute stay hidden but keep their space.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

/**
 * A row whose preview is starting.
 */
public class StartingCameraHolder extends StreamerHolder {

    @Override
    public void bind(Bundle bundle) {
        bindCameraView(bundle.binding, bundle.camera);
        bundle.binding.recordButton.setVisibility(View.GONE);
        bundle.binding.playButton.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift when
        // the streaming holder makes them visible.
        bundle.binding.snapshotButton.setVisibility(View.INVISIBLE);
        bundle.binding.muteButton.setVisibility(View.INVISIBLE);
        bundle.binding.videoView.setVisibility(View.VISIBLE);
        bundle.binding.loadingBackground.setVisibility(View.VISIBLE);
        bundle.binding.loadingAnimation.setVisibility(View.VISIBLE);
        bundle.binding.loadingAnimation.startAnimating();
        setStreamerVisible(bundle.binding, true);
        bundle.setActive(true);
    }
}
