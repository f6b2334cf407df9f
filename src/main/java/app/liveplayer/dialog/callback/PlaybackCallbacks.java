/*
 * Playback events a full-screen player dialog reacts to: start, stop and failure.
 */
package app.liveplayer.dialog.callback;

public interface PlaybackCallbacks {

    void onPlaybackStarted();

    void onPlaybackStopped();

    void onVideoPlayError();
}
