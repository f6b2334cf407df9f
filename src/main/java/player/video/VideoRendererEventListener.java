package player.video;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import player.util.Util;

/**
 * Listener of video renderer events.
 */
public interface VideoRendererEventListener {

    /**
     * Called when the format of the media being consumed by the renderer changes.
     *
     * @param format The new format.
     */
    void onInputFormatChanged(Format format);

    /**
     * Called when the renderer is enabled.
     *
     * @param counters {@link DecoderCounters} of the renderer.
     */
    void onVideoEnabled(DecoderCounters counters);

    /**
     * Called when the renderer is disabled.
     *
     * @param counters {@link DecoderCounters} that were updated by the renderer.
     */
    void onVideoDisabled(DecoderCounters counters);

    /**
     * Called when a video decoder is created.
     *
     * @param decoderName        The name of the decoder that was initialized.
     * @param initializedTimestampMs      The time at which initialization finished.
     * @param initializationDurationMs The time taken to initialize the decoder in milliseconds.
     */
    void onVideoDecoderInitialized(
            String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /**
     * Called when the first frame is rendered to a surface.
     *
     * @param surface The {@link Surface} to which a first frame has been rendered, or {@code null}.
     */
    void onRenderedFirstFrame(@Nullable Surface surface);

    /**
     * Called when dropped frames are reported.
     *
     * @param count        The number of dropped frames.
     * @param elapsedMs The duration in milliseconds over which the frames were dropped.
     */
    void onDroppedFrames(int count, long elapsedMs);

    /**
     * Called when the size of the video being rendered changes.
     *
     * @param width                    The new width in pixels.
     * @param height                   The new height in pixels.
     * @param unappliedRotationDegrees the unapplied rotationDegrees value in degrees.
     * @param pixelWidthHeightRatio    the width to height ratio of each pixel.
     */
    void onVideoSizeChanged(
            int width,
            int height,
            int unappliedRotationDegrees,
            float pixelWidthHeightRatio);


    /**
     * Forwards renderer callbacks to one listener on a handler's thread. A dispatcher built with a
     * null listener drops every event.
     */
    final class EventDispatcher {

        @Nullable
        private final Handler handler;

        @Nullable
        private final VideoRendererEventListener listener;

        /**
         * Instantiates a new Event dispatcher.
         *
         * @param handler  the handler
         * @param listener the listener
         */
        public EventDispatcher(@Nullable Handler handler, @Nullable VideoRendererEventListener listener) {
            // The handler is looked up only when a listener exists. With no listener it stays
            // null, and every public method returns before it would post.
            this.handler = listener != null ? Util.requireHandler(handler) : null;
            this.listener = listener;
        }

        /**
         * These helpers run on the handler's thread. They assume a non-null listener, because the
         * public methods check for one before posting.
         */
        private void notifyDecoderInitialized(
                final String decoderName,
                final long initializedTimestampMs,
                final long initializationDurationMs) {
            listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void notifyVideoDisabled(final DecoderCounters counters) {
            // This runs on the handler's thread just before the listener reads the counters, and
            // only for the disabled callback.
            counters.ensureUpdated();
            listener.onVideoDisabled(counters);
        }

        private void notifyDroppedFrames(final int count, final long elapsedMs) {
            listener.onDroppedFrames(count, elapsedMs);
        }

        private void notifyVideoEnabled(final DecoderCounters decoderCounters) {
            listener.onVideoEnabled(decoderCounters);
        }

        private void notifyInputFormatChanged(final Format format) {
            listener.onInputFormatChanged(format);
        }

        private void notifyRenderedFirstFrame(final Surface surface) {
            listener.onRenderedFirstFrame(surface);
        }

        private void notifyVideoSizeChanged(final int width, final int height,
                                            final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
        /**
         * Video decoder initialized.
         *
         * @param decoderName        the decoder name
         * @param initializedTimestampMs      the initialized timestamp in ms
         * @param initializationDurationMs the initialization duration in ms
         */
        public void videoDecoderInitialized(
                final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            // Arguments are captured when this is called, but the listener receives them later on
            // the handler's thread.
            if (listener != null) {
                handler.post(() -> notifyDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
            }
        }

        /**
         * Video disabled.
         *
         * @param counters the counters
         */
        public void videoDisabled(final DecoderCounters counters) {
            if (listener != null) {
                // The counters object is passed by reference, so the listener sees its state at
                // delivery time, not at the time of this call.
                handler.post(() -> notifyVideoDisabled(counters));
            }
        }

        /**
         * Dropped frames.
         *
         * @param count        the number of dropped frames
         * @param elapsedMs the elapsed ms
         */
        public void droppedFrames(final int count, final long elapsedMs) {
            if (listener != null) {
                handler.post(() -> notifyDroppedFrames(count, elapsedMs));
            }
        }

        /**
         * Video enabled.
         *
         * @param decoderCounters the decoder counters
         */
        public void videoEnabled(final DecoderCounters decoderCounters) {
            if (listener != null) {
                handler.post(() -> notifyVideoEnabled(decoderCounters));
            }
        }

        /**
         * Input format changed.
         *
         * @param format the format
         */
        public void inputFormatChanged(final Format format) {
            if (listener != null) {
                handler.post(() -> notifyInputFormatChanged(format));
            }
        }

        /**
         * Rendered first frame.
         *
         * @param surface the surface
         */
        public void renderedFirstFrame(@Nullable final Surface surface) {
            if (listener != null) {
                // A null surface is passed through to the listener unchanged.
                handler.post(() -> notifyRenderedFirstFrame(surface));
            }
        }

        /**
         * Video size changed.
         *
         * @param width                    the width
         * @param height                   the height
         * @param unappliedRotationDegrees the unapplied rotation degrees
         * @param pixelWidthHeightRatio    the pixel width height ratio
         */
        public void videoSizeChanged(
                final int width,
                final int height,
                final int unappliedRotationDegrees,
                final float pixelWidthHeightRatio) {
            if (listener != null) {
                handler.post(() -> notifyVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
            }
        }
    }
}
