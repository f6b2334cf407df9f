package app.media.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.cameramanager.mobile_sdk.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import app.core.log.Logger;
import app.media.MediaClient;
import app.media.playback.state.PlayerState;
import app.streamer.StreamerItemDecorator;
import d.e.a.b.e0;
import d.e.a.b.g0;
import d.e.a.b.h0;
import d.e.a.b.i_2;
import d.e.a.b.k_2;
import d.e.a.b.s0.a0;
import d.e.a.b.s0.f0;
import d.e.a.b.s0.t;
import d.e.a.b.u0.h_2;
import d.e.a.b.v;
import player.util.k0;
import d.e.a.b.x;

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
    * Maps each chunk's start timestamp to its index in the concatenated source. Seeking and
    * position reporting both rely on these indices matching the player's window indices.
    */
   private final TreeMap<Long, Integer> chunkIndexByTime = new TreeMap<>();
   private final CompositeDisposable subscriptions = new CompositeDisposable();
   private t mediaSource;
   private g0 player;
   private a0.d_2 mediaSourceFactory;
   private Runnable pendingSeek;
   private StreamerItemDecorator streamerItem;
   private final Handler handler;

   public ExoMediaClient(Context context,
                         Surface surface,
                         StreamerItemDecorator streamerItem,
                         StreamListener listener)
   {
      this.context = context;
      this.surface = surface;
      this.listener = listener;
      // Player work is posted to the main looper, so the player is built and driven on one thread.
      this.handler = new Handler(Looper.getMainLooper());

      initPlayer(streamerItem);
   }

   private void initPlayer(StreamerItemDecorator streamerItem)
   {
      this.streamerItem = streamerItem;

      e0 renderersFactory = new i_2(context, 2);
      d.e.a.b.u0.a_2.a_3 trackSelectionFactory = new d.e.a.b.u0.a_2.a_3();
      d.e.a.b.u0.i_2 trackSelector = new DefaultTrackSelector(trackSelectionFactory);

      d.e.a.b.v0.t dataSourceFactory = new d.e.a.b.v0.t(context, k0.b0(context, context.getString(R.string.app_name)), null);
      mediaSourceFactory = new a0.d_2(dataSourceFactory);

      appendChunks(streamerItem.getChunkUrls());

      // The player stays null until this posted task runs on the main thread.
      handler.post(() -> createPlayer(renderersFactory, trackSelector));
   }

   private void createPlayer(e0 renderersFactory, d.e.a.b.u0.i_2 trackSelector)
   {
      player = k_2.g(context, renderersFactory, trackSelector);
      player.e(surface);
      player.H(new ExoEventListener());
      player.j0(mediaSource);
   }

   private void scheduleFetch()
   {
      // The offset is taken before the fetch, so the later seek lands at the old end. With start 0
      // and end 300000, playback resumes 300000 ms into the item.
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
      // Indices continue from mediaSource.i0() when a source exists, otherwise from 0. The TreeMap
      // yields ascending timestamps, so indices follow time order.
      int chunkIndex = mediaSource != null ? mediaSource.i0() : 0;

      // Each chunk becomes one appended source; the first creates the concatenated source and
      // later ones are added to it.
      for (Map.Entry<Long, String> chunk : newChunks.entrySet())
      {
         String chunkUrl = chunk.getValue();
         a0 mediaSource = mediaSourceFactory.b(Uri.parse(chunkUrl));

         if (this.mediaSource == null)
         {
            this.mediaSource = new t(new f0[]{mediaSource});
         }
         else
         {
            this.mediaSource.S(mediaSource);
         }

         long timestamp = chunk.getKey();

         Logger.info(TAG, "setSource()::" + new Date(timestamp) + "::" + chunkIndex + "::" + "Url=" + chunkUrl);
         chunkIndexByTime.put(timestamp, chunkIndex++);
      }
   }

   private void onNewChunks(long windowOffset, TreeMap<Long, String> newChunks) throws Exception
   {
      Logger.debug(TAG, "fetchNewChunks()::Size=" + newChunks.size());

      // An empty fetch ends playback, as does a fetch error.
      if (newChunks.isEmpty())
      {
         listener.onStateChanged(PlayerState.Ended);
      }
      else
      {
         appendChunks(newChunks);

         // The seek waits for the timeline callback, which runs it once, so the appended chunks
         // are in the player's source before a window index is sought.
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
      long position = player.e0();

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
      long endTimstamp = streamerItem.getEndTimestampMs();

      // Past the known end, more chunks are fetched and the same offset is retried once the
      // timeline changes. With nothing more to fetch, playback is reported ended.
      if (seekTimestamp > endTimstamp)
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

      // This picks the latest chunk starting at or before the target. With chunks at 1000 and
      // 61000 and a target of 70000, it seeks chunk 1 at 9000 ms. A target before the first chunk
      // gives null.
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
      int currentWindowIndex = player.Q();

      for (Map.Entry<Long, Integer> entry : chunkIndexByTime.entrySet())
      {
         if (entry.getValue() == currentWindowIndex)
         {
            // The result is chunk start plus position within it, minus item start, truncated to
            // whole seconds: 61000 + 4500 - 1000 gives 64. It is 0 when no chunk has the current
            // index.
            return (entry.getKey() + player.G0() - streamerItem.getStartTimestampMs()) / SECOND_MS;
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
      // SECOND_MS is divided by o1().u0 with truncation, so 30 gives 33 ms. The fallback is 200 ms
      // when o1() is null or the quotient is not positive, as for values above 1000.
      long frameLengthMs = player.o1() != null ? SECOND_MS / (long) player.o1().u0 : -1;
      frameLengthMs = frameLengthMs > 0 ? frameLengthMs : DEFAULT_STEP_MS;

      Logger.info(TAG, "stepBy()::" + framesOffset + "::" + frameLengthMs + " ms");

      // Stepping pauses first, then moves by framesOffset frame lengths; a negative offset steps
      // back.
      player.U(false);
      player.r0(player.G0() + (framesOffset * frameLengthMs));
   }

   private void stopPlayer()
   {
      player.stop();
   }

   private void resumePlayback()
   {
      player.U(true);
   }

   private void releasePlayer()
   {
      player.stop();
      player.a();
   }

   private void startPlayback()
   {
      player.U(true);
   }

   private void seekAfterFetch(long windowOffset)
   {
      seekTo(windowOffset);
   }

   private void applySpeed(float speed)
   {
      player.c(new v(speed));
   }

   private void pausePlayback()
   {
      player.U(false);
   }

   private void seekToWindow(int windowIndex, long offsetMs)
   {
      player.n(windowIndex, offsetMs);
   }

   private void setMuted(boolean muted)
   {
      player.g(muted ? 0.0F : 1.0F);
   }

   public final class ExoEventListener implements x.d_2
   {
      private ExoEventListener()
      {
      }

      @Override
      public void i(ExoPlaybackException error)
      {
         Logger.error(TAG, "onPlayerError()::", error);

         player.O(this);

         listener.onStateChanged(PlayerState.Error);
      }

      @Override
      public void y(boolean playWhenReady, int playbackState)
      {
         switch (playbackState)
         {
            case 3:// ready
               Logger.debug(TAG, "onPlayerStateChanged()::" + (playWhenReady ? "Playing" : "Paused"));

               listener.onStateChanged(playWhenReady ? PlayerState.Playing : PlayerState.Paused);
               break;

            case 2:// buffering
               Logger.debug(TAG, "onPlayerStateChanged()::Buffering");

               listener.onStateChanged(PlayerState.Buffering);
               break;

            case 1:// idle
               Logger.debug(TAG, "onPlayerStateChanged()::Idle");
               break;

            case 4:// ended
               Logger.debug(TAG, "onPlayerStateChanged()::Ended");

               // Reaching the end of the loaded chunks reports Buffering, not Ended, while more
               // can still be fetched.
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
      public void C(h0 timeline, Object manifest, int reason)
      {
         Logger.debug(TAG, "onTimelineChanged()::" + reason);

         if (pendingSeek != null)
         {
            // The deferred seek runs once and is cleared, so later timeline changes do not repeat
            // it.
            pendingSeek.run();
            pendingSeek = null;
         }
      }

      @Override
      public void d(boolean isLoading)
      {
         if (isLoading)
         {
            Logger.debug(TAG, "onLoadingChanged()::Buffering...");

            listener.onStateChanged(PlayerState.Buffering);
         }
         else
         {
            Logger.debug(TAG, "onLoadingChanged()::Buffering... DONE");

            listener.onStateChanged(player.p() ? PlayerState.Playing : PlayerState.Paused);
         }
      }

      @Override
      public void k()
      {
         Logger.debug(TAG, "onSeekProcessed()::");
      }

      @Override
      public void e(int reason)
      {
         Logger.debug(TAG, "onPositionDiscontinuity()::" + reason);
      }

      @Override
      public void c(v playbackParameters)
      {
         Logger.debug(TAG, "onPlaybackParametersChanged()::" + playbackParameters.b + ", " + playbackParameters.c);
      }

      @Override
      public void K(TrackGroupArray trackGroups, h_2 trackSelections)
      {
         Logger.debug(TAG, "onTracksChanged()::" + "trackGroups(" + trackGroups.j + ")" + ", " + "trackSelections(" + trackSelections.a + ")");
      }
   }
}
