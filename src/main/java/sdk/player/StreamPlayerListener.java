package sdk.player;

/**
 * What a StreamPlayer reports, on its own thread; each callback does nothing unless overridden.
 */
public interface StreamPlayerListener {

    default void onSnapshot(byte[] snapshotBytes, long occurredMillis) {
    }

    default void onDurationChanged(long durationMillis) {
    }

    default void onPlayStateChanged(StreamPlayer.PlayState state) {
    }

    default void onBufferChanged(StreamPlayer.BufferState state) {
    }

    default void onStatusChanged(StreamPlayer.Status status) {
    }

    default void onSessionStatusChanged(SessionTokenFactory.SessionStatus status) {
    }

    default void onEvent(StreamPlayer.StreamEvent event) {
    }
}
