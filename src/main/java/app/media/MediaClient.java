package app.media;

import app.media.playback.state.PlayerState;

/**
 * Plays a camera's recorded footage and reports the player's state to a StreamListener.
 */
public interface MediaClient {

    interface StreamListener {

        void onStateChanged(PlayerState state);
    }

    void release();

    void resume();

    void stepBy(int framesOffset);

    void pause();

    void setRate(float speed);

    long getBufferEndTimestampMs();

    void muteAudio(boolean mute);

    /**
     * Moves playback to this many milliseconds after the item's start.
     */
    void seekTo(long offsetMs);

    void play();

    long getPositionSeconds();

    void stop();
}
