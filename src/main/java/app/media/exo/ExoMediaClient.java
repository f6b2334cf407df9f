/*
 * Plays a streamer item as one ExoPlayer timeline by concatenating a progressive source per chunk
 * URL. chunkIndexByTime maps each chunk's start timestamp to its window index, so seeks by offset
 * from the item start become a window index plus an offset inside that chunk. Every player call is
 * posted to a main-looper handler, and the player itself is built by a posted task. When playback
 * ends and the item can fetch more, new chunks are appended and a pending seek runs on the next
 * timeline change. Player events are turned into PlayerState updates for the stream listener.
 */
package app.media.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.norlenex.nubo.R;

import app.log.Logger;
import app.media.MediaClient;
import app.media.playback.state.PlayerState;
import app.streamer.StreamerItemDecorator;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class ExoMediaClient implements MediaClient
{
   private static final String TAG = "ExoMediaClient";
   private static final long SECOND_MS = 1000;
   private static final long DEFAULT_STEP_MS = 200;

   private final Context context;
   private final Surface surface;
   private final StreamListener listener;
   /**
    * Keys are chunk start timestamps in ms and values are window indices in the concatenated
    * source; the indices grow with time, which floorKey lookups in seekTo rely on.
    */
   private final TreeMap<Long, Integer> chunkIndexByTime = new TreeMap<>();
   private final CompositeDisposable subscriptions = new CompositeDisposable();
   /**
    * Created by the first appended chunk and grown afterwards, so the player's window count
    * matches the entries in chunkIndexByTime.
    */
   private ConcatenatingMediaSource mediaSource;
   private SimpleExoPlayer player;
   private ProgressiveMediaSource.Factory mediaSourceFactory;
   /**
    * Set after a fetch adds chunks; it runs once on the next timeline change, when the new windows
    * exist, and is then cleared.
    */
   private Runnable pendingSeek;
   private StreamerItemDecorator streamerItem;
   /**
    * Bound to the main looper, so posted player work runs in order on that thread; release relies
    * on this to stop before releasing.
    */
   private final Handler handler;

   public ExoMediaClient(Context context,
                         Surface surface,
                         StreamerItemDecorator streamerItem,
                         StreamListener listener)
   {
      this.context = context;
      this.surface = surface;
      this.listener = listener;
      this.handler = new Handler(Looper.getMainLooper());

      initPlayer(streamerItem);
   }

   private void initPlayer(StreamerItemDecorator streamerItem)
   {
      this.streamerItem = streamerItem;

      RenderersFactory renderersFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
      AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
      TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)), null);
      mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

      // Chunks are appended before the player is posted, so the concatenated source exists when
      // createPlayer prepares it.
      appendChunks(streamerItem.getChunkUrls());

      handler.post(() -> createPlayer(renderersFactory, trackSelector));
   }

   private void createPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector)
   {
      player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
      player.setVideoSurface(surface);
      player.addListener(new ExoEventListener());
      player.prepare(mediaSource);
   }

   private void scheduleFetch()
   {
      // The window offset is the item's duration: with start 1000 and end 61000 it is 60000, and
      // the later seekTo adds the start back to land on timestamp 61000, the end read when the
      // fetch was scheduled.
      subscribeToChunks(streamerItem.getEndTimestampMs() - streamerItem.getStartTimestampMs());
   }

   private void subscribeToChunks(long windowOffset)
   {
      subscriptions.add(streamerItem.fetchNewChunks()
                                    .subscribe(map -> onNewChunks(windowOffset, map),
                                               e -> onFetchError(e)));
   }

   private void appendChunks(TreeMap<Long, String> newChunks)
   {
      // Indices continue from mediaSource.getSize() when a source exists, otherwise from 0. The TreeMap
      // yields ascending timestamps, so indices follow time order.
      int chunkIndex = mediaSource != null ? mediaSource.getSize() : 0;

      for (Map.Entry<Long, String> chunk : newChunks.entrySet())
      {
         String chunkUrl = chunk.getValue();
         // The local source shadows the field, which is reached through this.mediaSource below.
         MediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(chunkUrl));

         if (this.mediaSource == null)
         {
            this.mediaSource = new ConcatenatingMediaSource(new MediaSource[]{mediaSource});
         }
         else
         {
            this.mediaSource.addMediaSource(mediaSource);
         }

         long timestamp = chunk.getKey();

         Logger.info(TAG, "setSource()::" + new Date(timestamp) + "::" + chunkIndex + "::" + "Url=" + chunkUrl);
         chunkIndexByTime.put(timestamp, chunkIndex++);
      }
   }

   private void onNewChunks(long windowOffset, TreeMap<Long, String> newChunks) throws Exception
   {
      Logger.debug(TAG, "fetchNewChunks()::Size=" + newChunks.size());

      if (newChunks.isEmpty())
      {
         listener.onStateChanged(PlayerState.Ended);
      }
      else
      {
         appendChunks(newChunks);

         // The seek is deferred because the appended windows reach the player only when its
         // timeline changes.
         pendingSeek = () -> seekAfterFetch(windowOffset);
      }
   }

   private void onFetchError(Throwable e) throws Exception
   {
      Logger.error(TAG, "fetchNewChunks()::Failed: " + e.getMessage());

      listener.onStateChanged(PlayerState.Ended);
   }

   @Override
   public void release()
   {
      stop();

      Logger.info(TAG, "release()::");

      handler.post(this::releasePlayer);
   }

   @Override
   public void resume()
   {
      Logger.info(TAG, "resume()::");

      handler.post(this::resumePlayback);
   }

   @Override
   public void stepBy(int framesOffset)
   {
      handler.post(() -> stepByFrames(framesOffset));
   }

   @Override
   public void pause()
   {
      Logger.info(TAG, "pause()::");

      handler.post(this::pausePlayback);
   }

   @Override
   public void setRate(float speed)
   {
      Logger.debug(TAG, "setRate()::" + speed);

      handler.post(() -> applySpeed(speed));
   }

   @Override
   public long getBufferEndTimestampMs()
   {
      // Reads the player directly on the caller's thread, so the posted createPlayer must already
      // have run.
      long position = player.getBufferedPosition();

      Logger.info(TAG, "getBufferEndTimestampMs()::" + position);

      return position;
   }

   @Override
   public void muteAudio(boolean mute)
   {
      Logger.info(TAG, "muteAudio()::" + mute);

      handler.post(() -> setMuted(mute));
   }

   @Override
   public void seekTo(long offsetMs)
   {
      long seekTimestamp = streamerItem.getStartTimestampMs() + offsetMs;
      long endTimestamp = streamerItem.getEndTimestampMs();

      // A target beyond the known end first fetches more chunks and reuses the same offset for the
      // seek after the fetch; with nothing more to fetch, it reports Ended.
      if (seekTimestamp > endTimestamp)
      {
         if (streamerItem.canFetchMore())
         {
            subscribeToChunks(offsetMs);
         }
         else
         {
            listener.onStateChanged(PlayerState.Ended);
         }

         return;
      }

      // The floor key is the chunk that contains the target: with chunks at 0 and 10000, a target
      // of 13500 picks index 1 with offset 3500. A target before the first chunk gives null.
      Long newKey = chunkIndexByTime.floorKey(seekTimestamp);

      if (newKey != null)
      {
         int chunkIndex = chunkIndexByTime.get(newKey);
         long windowOffset = seekTimestamp - newKey;
         Logger.info(TAG, "jumpTo()::" + new Date(seekTimestamp) + "::" + chunkIndex + "::" + windowOffset);

         handler.post(() -> seekToWindow(chunkIndex, windowOffset));
      }
      else
      {
         Logger.error(TAG, "jumpTo()::No media source available for timestamp (ms) = " + seekTimestamp);
      }
   }

   @Override
   public void play()
   {
      Logger.info(TAG, "play()::");

      handler.post(this::startPlayback);
   }

   @Override
   public long getPositionSeconds()
   {
      // Needs the player to exist, as getBufferEndTimestampMs does.
      int currentWindowIndex = player.getCurrentWindowIndex();

      // Finds the timestamp by a linear search on the values; with chunk start 10000, position
      // 2500 and item start 0 the result is 12 seconds, truncated by integer division, and 0 when
      // no chunk matches.
      for (Map.Entry<Long, Integer> entry : chunkIndexByTime.entrySet())
      {
         if (entry.getValue() == currentWindowIndex)
         {
            return (entry.getKey() + player.getCurrentPosition() - streamerItem.getStartTimestampMs()) / SECOND_MS;
         }
      }

      return 0;
   }

   @Override
   public void stop()
   {
      Logger.info(TAG, "stop()::");

      handler.post(this::stopPlayer);
   }

   private void stepByFrames(int framesOffset)
   {
      // SECOND_MS is divided by the frame rate with truncation, so 30 gives 33 ms. The fallback is 200 ms
      // when there is no video format or the quotient is not positive, as for values above 1000.
      long frameLengthMs = player.getVideoFormat() != null ? SECOND_MS / (long) player.getVideoFormat().frameRate : -1;
      frameLengthMs = frameLengthMs > 0 ? frameLengthMs : DEFAULT_STEP_MS;

      Logger.info(TAG, "stepBy()::" + framesOffset + "::" + frameLengthMs + " ms");

      // Pausing first keeps the player on the target frame; a negative offset steps backward.
      player.setPlayWhenReady(false);
      player.seekTo(player.getCurrentPosition() + (framesOffset * frameLengthMs));
   }

   private void stopPlayer()
   {
      player.stop();
   }

   private void resumePlayback()
   {
      player.setPlayWhenReady(true);
   }

   private void releasePlayer()
   {
      // Stopping again here makes release safe even when the earlier posted stop has not changed
      // the player's state.
      player.stop();
      player.release();
   }

   private void startPlayback()
   {
      player.setPlayWhenReady(true);
   }

   private void seekAfterFetch(long windowOffset)
   {
      seekTo(windowOffset);
   }

   private void applySpeed(float speed)
   {
      player.setPlaybackParameters(new PlaybackParameters(speed));
   }

   private void pausePlayback()
   {
      player.setPlayWhenReady(false);
   }

   private void seekToWindow(int windowIndex, long offsetMs)
   {
      player.seekTo(windowIndex, offsetMs);
   }

   private void setMuted(boolean muted)
   {
      player.setVolume(muted ? 0.0F : 1.0F);
   }

   public final class ExoEventListener implements Player.EventListener
   {
      private ExoEventListener()
      {
      }

      @Override
      public void onPlayerError(ExoPlaybackException error)
      {
         Logger.error(TAG, "onPlayerError()::", error);

         // Removing the listener keeps later events from following the Error report.
         player.removeListener(this);

         listener.onStateChanged(PlayerState.Error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
      {
         switch (playbackState)
         {
            case Player.STATE_READY:
               Logger.debug(TAG, "onPlayerStateChanged()::" + (playWhenReady ? "Playing" : "Paused"));

               listener.onStateChanged(playWhenReady ? PlayerState.Playing : PlayerState.Paused);
               break;

            case Player.STATE_BUFFERING:
               Logger.debug(TAG, "onPlayerStateChanged()::Buffering");

               listener.onStateChanged(PlayerState.Buffering);
               break;

            // Idle is only logged and sends no state to the listener.
            case Player.STATE_IDLE:
               Logger.debug(TAG, "onPlayerStateChanged()::Idle");
               break;

            case Player.STATE_ENDED:
               Logger.debug(TAG, "onPlayerStateChanged()::Ended");

               // Instead of Ended, the end of the loaded chunks becomes a Buffering state while
               // more chunks are fetched.
               if (streamerItem.canFetchMore())
               {
                  listener.onStateChanged(PlayerState.Buffering);

                  scheduleFetch();
               }
               else
               {
                  listener.onStateChanged(PlayerState.Ended);
               }
               break;

            default:
               Logger.warn(TAG, "onPlayerStateChanged()::Unsupported state: " + playbackState);
         }
      }

      @Override
      public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
      {
         Logger.debug(TAG, "onTimelineChanged()::" + reason);

         if (pendingSeek != null)
         {
            // Runs the seek queued by onNewChunks once the appended windows are part of the
            // timeline.
            pendingSeek.run();
            pendingSeek = null;
         }
      }

      @Override
      public void onLoadingChanged(boolean isLoading)
      {
         if (isLoading)
         {
            Logger.debug(TAG, "onLoadingChanged()::Buffering...");

            listener.onStateChanged(PlayerState.Buffering);
         }
         else
         {
            Logger.debug(TAG, "onLoadingChanged()::Buffering... DONE");

            // When loading finishes, the reported state follows whether the player is set to play
            // once ready.
            listener.onStateChanged(player.getPlayWhenReady() ? PlayerState.Playing : PlayerState.Paused);
         }
      }

      @Override
      public void onSeekProcessed()
      {
         Logger.debug(TAG, "onSeekProcessed()::");
      }

      @Override
      public void onPositionDiscontinuity(int reason)
      {
         Logger.debug(TAG, "onPositionDiscontinuity()::" + reason);
      }

      @Override
      public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
      {
         Logger.debug(TAG, "onPlaybackParametersChanged()::" + playbackParameters.speed + ", " + playbackParameters.pitch);
      }

      @Override
      public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
      {
         Logger.debug(TAG, "onTracksChanged()::" + "trackGroups(" + trackGroups.length + ")" + ", " + "trackSelections(" + trackSelections.length + ")");
      }
   }
}
