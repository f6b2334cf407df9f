/*
 * Drives one StreamPlayer for one camera, rendering into a TextureView and reporting state to a
 * PlayerView through the given handler. start marks the controller active and, on the calling
 * thread, either starts the stream or stops when the texture is not yet available. Player
 * callbacks call onStreamReady, onStreamStopped and onStreamError. The first failure is retried
 * once, and a second failure stops the controller and shows unavailable. A lock guards player
 * creation and release and the talk toggles, while pause and resume run on the controller's own
 * worker thread.
 */
package app.dashboard.player;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.norlenex.nubo.application.M2Application;

import sdk.player.AudioDuplexMode;
import sdk.player.SessionTokenFactory;
import sdk.player.StreamPlayer;
import sdk.player.StreamPlayerListener;
import app.log.Logger;
import app.session.StreamStateHolder;
import app.util.ThreadUtils;
import app.device.KeyboardUtils;
import app.events.Camera;
import app.mobile.core.ui.live.dashboard.player.view.PlayerView;
import lib.annotation.BackgroundThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerController {
	
	private static final String TAG = "PlayerController";
	/**
	 * getAndIncrement() < 1 holds only while the count is 0. The first failure (0) retries, the
	 * second (1) gives up and resets the count.
	 */
	private static final int MAX_RETRIES = 1;
	/**
	 * Polling interval while startStream waits for the texture's SurfaceTexture.
	 */
	private static final int WAIT_MS = 50;
	private final Camera camera;
	private final PlayerView playerView;
	private final StreamStateHolder stateHolder;
	private StreamPlayer player;
	private TextureView textureView;
	private boolean active;
	private boolean paused;
	/**
	 * Set once the stream first plays and never cleared here, so every later stop saves the last
	 * frame as the thumbnail.
	 */
	private boolean needsLastFrame;
	/**
	 * -1 means no start time is pending; it is reported once when the stream first reaches
	 * Playing.
	 */
	private long startTimeMs = -1;
	private final AtomicInteger retryCount = new AtomicInteger(0);
	private final Handler handler;
	private final Object lock = new Object();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public PlayerController(final Camera camera, final PlayerView playerView, final Handler handler) {
		this.camera = camera;
		this.playerView = playerView;
		this.stateHolder = new StreamStateHolder();
		this.handler = handler;
	}
	
	public void stop() {
		handler.post(playerView::showConnecting);
		shutdown();
	}
	
	/**
	 * The listener is detached before release so the releasing player cannot call back into this
	 * controller. A released player is dropped, so a later stop leaves it alone and a later start
	 * builds a new one.
	 */
	private void releasePlayer() {
		synchronized(lock) {
			if (this.player != null) {
				this.player.setListener(null);
				this.player.setVolume(0);
				this.player.release();
				this.player = null;
			}
		}
	}
	
	private void shutdown() {
		// The stop handling runs before release, so the last frame is read from the texture while
		// the stream still exists. A paused controller also queues a resume, which clears the flag
		// on the worker thread.
		onStreamStopped();
		if (isPaused()) {
			resume();
		}
		releasePlayer();
	}
	
	private StreamPlayerListener createListener() {
		return new StreamPlayerListener() {
			@Override
			public void onSnapshot(final byte[] snapshotBytes, final long occurredMillis) {
				//NOP
			}
			
			@Override
			public void onDurationChanged(final long durationMillis) {
				//NOP
			}
			
			@Override
			public void onPlayStateChanged(final StreamPlayer.PlayState state) {
				// Paused and Ended are both handled as a stop; other states are ignored.
				switch (state) {
					case Playing:
						onStreamReady();
						break;
					case Paused:
					case Ended:
						onStreamStopped();
						break;
				}
			}
			
			@Override
			public void onBufferChanged(final StreamPlayer.BufferState state) {
				//NOP
			}
			
			@Override
			public void onStatusChanged(final StreamPlayer.Status currStatus) {
				// Only Failed is handled; it goes into the retry logic.
				switch (currStatus) {
					case Failed:
						onStreamError();
						break;
				}
			}
			
			@Override
			public void onSessionStatusChanged(final SessionTokenFactory.SessionStatus currStatus) {
				//NOP
			}
		};
	}
	
	private void onStreamStopped() {
		if (needsLastFrame) {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Older platforms read the texture bitmap on the main thread
				new Handler(Looper.getMainLooper()).post(PlayerController.this::saveLastFrameOnMainThread);
			} else {
				saveLastFrame(camera, textureView.getBitmap());
			}
		}
		// Skipped while a retry is counted, so a failing stream does not flash connecting or lose
		// active between attempts.
		if (active && retryCount.get() == 0) {
			handler.post(playerView::showConnecting);
			active = false;
		}
	}
	
	private void updateAudioMode() {
		playerView.startAudio(getAudioMode());
	}
	
	private void saveLastFrameOnMainThread() {
		saveLastFrame(camera, textureView.getBitmap());
	}
	
	private void onStreamReady() {
		// A stream that plays clears earlier failures, so a later error gets its one retry again.
		retryCount.set(0);
		if (startTimeMs > 0) {
			KeyboardUtils.reportStreamStartTime(true, System.currentTimeMillis() - startTimeMs);
			startTimeMs = -1;
		}
		// If active was cleared before the stream reached Playing, the late stream is stopped at
		// once instead of shown.
		if (!active) {
			stop();
		} else {
			needsLastFrame = true;
			handler.post(PlayerController.this::updateAudioMode);
		}
	}
	
	private void onStreamError() {
		if (retryCount.getAndIncrement() < MAX_RETRIES) {
			Logger.warn(TAG, "onStreamError()::Retrying...");
			startIfReady();
		} else {
			Logger.error(TAG, "onStreamError()::Failed on retry");
			retryCount.set(0);
			stop();
			handler.post(playerView::showUnavailable);
		}
	}
	
	/**
	 * Synchronized on the controller and on lock, so a start cannot interleave with a player
	 * release.
	 */
	@BackgroundThread private synchronized void startIfReady() {
		handler.post(playerView::showUpdating);
		synchronized(lock) {
			if (textureView.isAvailable()) {
				startStream();
			} else {
				stop();
			}
		}
	}
	
	@BackgroundThread private synchronized void createStreamer() {
		// The player renders into a Surface built on the texture's SurfaceTexture, so the texture
		// must already have a surface; startStream waits for it.
		player = new StreamPlayer(M2Application.getAppContext(), new Surface(textureView.getSurfaceTexture()));
		player.setServer(stateHolder, M2Application.getServerUrl() + "/rest/v2.2/");
		player.setListener(createListener());
		startTimeMs = System.currentTimeMillis();
		player.setSessionToken(SessionTokenFactory.create(camera.getId()));
	}
	
	@BackgroundThread private void startStream() {
		// Wait until the texture's surface is ready
		while (textureView.getSurfaceTexture() == null && active) {
			ThreadUtils.sleep(WAIT_MS);
		}
		// A retry proceeds even when active was cleared, and it always builds a fresh player after
		// releasing the failed one. Otherwise an existing player is reused.
		if (active || retryCount.get() > 0) {
			try {
				if (this.player == null || retryCount.get() > 0) {
					releasePlayer();
					createStreamer();
				}
				this.player.setVolume(1.0F);
				this.active = true;
			} catch (IllegalArgumentException e) {
				Logger.error(TAG, "Couldn't start CameraStreamer: ", e);
				onStreamError();
			}
		}
	}
	
	private void saveLastFrame(final Camera camera, final Bitmap lastFrame) {
		try {
			// A frame too large for memory is logged and dropped, and the camera list is not
			// refreshed.
			camera.setThumbnail(lastFrame);
			M2Application.getCameraManager().refreshCameras();
		} catch (OutOfMemoryError e) {
			Logger.error(TAG, "saveLastFrame::Failed to save last frame", e);
		}
	}
	
	public void start(final TextureView view) {
		// active is set first because the surface wait loop in startStream only keeps waiting
		// while active is true.
		active = true;
		this.textureView = view;
		startIfReady();
	}
	
	public void pause() {
		executor.execute(this::pauseOnWorker);
	}
	
	public void resume() {
		executor.execute(this::resumeOnWorker);
	}
	
	private void pauseOnWorker() {
		paused = true;
		synchronized(lock) {
			if (player != null) {
				player.startTalk();
			}
		}
	}
	
	private void resumeOnWorker() {
		paused = false;
		// Under the lock, so a release cannot come between the check and the call.
		synchronized(lock) {
			if (player != null) {
				player.stopTalk();
			}
		}
	}
	
	public AudioDuplexMode getAudioMode() {
		// Unsupported is returned when there is no player yet or it has no audio config.
		return this.player != null && this.player.getAudioConfig() != null ? this.player.getAudioConfig().getDuplexMode() : AudioDuplexMode.Unsupported;
	}
	
	public Camera getCamera() {
		return camera;
	}
	
	public PlayerView getPlayerView() {
		return playerView;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isPaused() {
		return paused;
	}
}
