/*
 * The states a MediaClient's StreamListener receives as playback moves on.
 */
package app.media.playback.state;

public enum PlayerState {
    Buffering,
    Playing,
    Paused,
    Ended,
    Error
}
