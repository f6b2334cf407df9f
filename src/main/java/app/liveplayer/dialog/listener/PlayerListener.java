/*
 * Maps StreamPlayer play state and status changes onto PlaybackCallbacks: Playing starts playback,
 * Paused or Ended stops it, and a Failed status reports a play error.
 */
package app.liveplayer.dialog.listener;

import app.liveplayer.dialog.callback.PlaybackCallbacks;
import sdk.player.StreamPlayer;
import sdk.player.StreamPlayerListener;

/**
 * Turns the player's states into the full-screen dialog's playback callbacks.
 */
public class PlayerListener implements StreamPlayerListener {

    private final PlaybackCallbacks callbacks;

    public PlayerListener(PlaybackCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPlayStateChanged(StreamPlayer.PlayState state) {
        if (state == StreamPlayer.PlayState.Playing) {
            callbacks.onPlaybackStarted();
        } else if (state == StreamPlayer.PlayState.Paused || state == StreamPlayer.PlayState.Ended) {
            callbacks.onPlaybackStopped();
        }
    }

    @Override
    public void onStatusChanged(StreamPlayer.Status status) {
        // Any other status triggers no callback.
        if (status == StreamPlayer.Status.Failed) {
            callbacks.onVideoPlayError();
        }
    }
}
