/*
 * Shows a camera's live stream full screen in a dialog, with playback, talk, snapshot and
 * pan/tilt/zoom controls over it. Playback starts when the video view's surface texture becomes
 * available: onSurfaceReady wraps it in a Surface, and restartPlayback builds a StreamPlayer on a
 * single-thread executor. That player reports back through the PlaybackCallbacks methods, which
 * switch the UI on the main thread. The player lives in an AtomicReference that also serves as the
 * lock for most calls into it. Controls slide in on taps or system-bar changes and hide again
 * through handler-posted tasks; capability lookups are Rx subscriptions gathered in one
 * CompositeDisposable that dismiss clears.
 */
package app.liveplayer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.player.liveplayer.button.CaptureButton;

import lib.core.thread.BackgroundRunner;
import sdk.player.SessionTokenFactory;
import sdk.player.StreamPlayer;
import sdk.player.AudioDuplexMode;
import app.log.Logger;
import app.camera.manager.CameraContract.CameraCapabilitySource;
import app.session.StreamStateHolder;
import app.events.Camera;
import app.events.CapabilityTypes.CapabilityTypesGeneralCapabilities;
import app.databinding.LivePlayBinding;
import app.liveplayer.dialog.callback.PlaybackCallbacks;
import app.liveplayer.dialog.listener.PlayerListener;
import app.liveplayer.dialog.listener.SurfaceTextureListenerAdapter;
import app.liveplayer.snapshot.SnapshotTask;
import app.widget.StatusToaster;
import app.util.ThreadUtils;
import app.device.ColorResolver;
import app.device.KeyboardUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives player events through PlaybackCallbacks, via the PlayerListener that createPlayer
 * builds around this dialog, and system-bar changes through the listener that configureWindow
 * registers on the decor view.
 */
public class LivePlayDialog extends Dialog implements PlaybackCallbacks, View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "LivePlayDialog";
    /**
     * All values are milliseconds. HIDE_DELAY_MS is the idle time before the controls or the
     * system bars hide again, and each reschedule restarts it.
     */
    private static final int FADE_DURATION_MS = 100, TRANSLATION_DURATION_MS = 500, ANIM_DURATION_MS = 100, HIDE_DELAY_MS = 3000;
    /**
     * The legacy set only hides the status bar and is used below KitKat. The immersive set also
     * hides the navigation bar and keeps the bars sticky. VIBRATE_MS and REPEAT_COUNT share this
     * declaration; a repeat count of 1 in reverse mode makes the capture flash play forward and
     * then back once.
     */
    private static final int LEGACY_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN, // Hide status bar
            IMMERSIVE_SYSTEM_UI_FLAGS = LEGACY_SYSTEM_UI_FLAGS |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // Layout under Status Bar
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // Hide navigation bar
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, VIBRATE_MS = 250, REPEAT_COUNT = 1;
    /**
     * How long the dialog stays forced to landscape before the sensor is allowed to pick the
     * orientation.
     */
    private static final long ORIENTATION_DELAY_MS = 5000L;
    private static final float VISIBLE_ALPHA = 1f, HIDDEN_ALPHA = 0f;
    /**
     * Holds the current player, or null when there is none. createPlayer sets it, and
     * releasePlayer and recreatePlayerAndRestart clear it with getAndSet. The object doubles as
     * the lock that talk, snapshot and surface code take before using the player.
     */
    private final AtomicReference<StreamPlayer> playerRef = new AtomicReference<>();
    /**
     * Counts consecutive video errors for the one-retry rule in onVideoPlayError;
     * onPlaybackStarted resets it to 0.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Has a single worker, so player re-creation and talk start/stop run off the main thread in
     * the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CameraCapabilitySource cameraService;
    /**
     * Keep the last posted runnables so that removeCallbacks can cancel a pending hide before a
     * new one is posted.
     */
    private Runnable hideControlsTask, hideSystemUiTask;
    private Context context;
    private Handler handler;
    private AnimationDrawable loadingAnimation;
    /**
     * -1 means no start-up time is being measured. createPlayer sets it, and the first
     * onPlaybackStarted reports it and resets it to -1.
     */
    private long startTime = -1L;
    private View decorView;
    private StatusToaster statusToaster;
    private LivePlayBinding binding;
    private Camera camera;
    /**
     * playing decides whether the stop or the play button is shown. talking is flipped by
     * toggleTalk. recording becomes true once a stream has started, and initCaptureButton then
     * reactivates the capture button. snapshotPending gates flushSnapshot.
     */
    private boolean playing = false, talking, recording, snapshotPending;
    private Animation fadeAnimation;
    private Surface surface;
    private Window window;
    /**
     * Volatile so that a change is seen across threads. It becomes false in onSaveInstanceState
     * and dismiss, and true again in onResume; while false, video errors and back presses are
     * ignored.
     */
    private volatile boolean active;
    private PlayerListener playerListener;

    /**
     * Sets up the window, orientation and views, but no player; playback waits for the video
     * surface. The order matters: configureWindow must set decorView before initViews asks to
     * apply system UI flags, and the handler must exist before setupOrientation posts its delayed
     * switch.
     */
    public LivePlayDialog(final Context context, final Camera camera) {
        super(context, R.style.LivePlayDialog);
        this.context = context;
        cameraService = M2Application.getCameraService();
        this.camera = camera;
        active = true;
        handler = new Handler();
        configureWindow();
        setupOrientation();
        initViews();
        // Created last because the binding only exists after initViews.
        statusToaster = new StatusToaster(binding.statusMessage);
    }

    /**
     * Same look as showPressToTalkDisabled, but it enables the button; it is used once a stream is
     * running or a talk has ended.
     */
    private void showPressToTalkReady() {
        binding.talkButton.setText(R.string.PressToTalk);
        binding.talkButton.setBackgroundResource(R.drawable.light_button_selector);
        binding.talkButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_talk_white, 0, 0, 0);
        binding.talkButton.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.standard_16dp));
        binding.talkButton.setEnabled(true);
    }

    /**
     * Declared to throw so it fits as an Rx consumer. It only animates when the lookup reported
     * support.
     */
    private void fadeOutPanTilt(Boolean supported) throws Exception {
        if (supported) binding.panTiltControls.getRoot().animate().alpha(HIDDEN_ALPHA).setDuration(FADE_DURATION_MS);
    }

    /**
     * Runs once the automatic retry has also failed. It stops the spinner and switches to the
     * not-playing state so that the play button can start a new attempt.
     */
    private void showPlaybackError() {
        flushSnapshot();
        loadingAnimation.stop();
        binding.loadingIndicator.setVisibility(View.GONE);
        setPlayingState(false);
        scheduleHideControls();
    }

    /**
     * Runs on the executor and needs surface to be set already, which onSurfaceReady does before
     * any restart. The player is built and configured while holding the playerRef lock, so other
     * code that synchronizes on it never uses a half-configured player. The REST path is appended
     * to the server URL, and the session token is built from the camera id.
     */
    private void createPlayer() {
        playerListener = new PlayerListener(this);
        synchronized (playerRef) {
            playerRef.set(new StreamPlayer(M2Application.getAppContext(), surface));
            playerRef.get().setServer(new StreamStateHolder(), M2Application.getServerUrl() + "/rest/v2.2/");
            playerRef.get().setListener(playerListener);
            // Start of the start-up latency measurement that onPlaybackStarted reports.
            startTime = System.currentTimeMillis();
            playerRef.get().setSessionToken(SessionTokenFactory.create(camera.getId()));
            playerRef.get().setVolume(1.0F);
        }
    }

    /**
     * Runs on the main thread after the player reports playback. It keeps the screen on, shows the
     * stop button and enables press-to-talk.
     */
    private void handleStreamStarted() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final IllegalArgumentException e) {
            Logger.error(TAG, "addFlags()::Failed: " + e.getMessage());
        }
        loadingAnimation.stop();
        binding.loadingIndicator.setVisibility(View.GONE);
        setPlayingState(true);
        scheduleHideControls();
        // Marks that a stream has run, so a later initCaptureButton reactivates the capture
        // button.
        recording = true;
        resetCaptureState();
        requestShowControls();
        showPressToTalkReady();
    }

    private void requestShowControls() {
        ThreadUtils.runOnMainThread(this::showControlsNow);
    }

    private void requestUpdateBackground() {
        ThreadUtils.runOnMainThread(this::updateBackground);
    }

    private void fadeOutZoom(Boolean zoomSupported) throws Exception {
        if (zoomSupported) binding.zoomControls.getRoot().animate().alpha(HIDDEN_ALPHA).setDuration(FADE_DURATION_MS);
    }

    /**
     * Runs each time the controls slide in. It makes fresh capability requests and fades in only
     * the panels that are supported.
     */
    private void subscribeCaptureSupport() {
        disposables.add(checkPanTiltSupport().subscribe(supported -> fadeInPanTilt(supported),
                throwable -> Logger.warn(TAG, "isPanTiltSupported()::Failed: " + throwable.getMessage())));
        disposables.add(checkZoomSupport().subscribe(supported -> fadeInZoom(supported),
                throwable -> Logger.warn(TAG, "isZoomSupported()::Failed: " + throwable.getMessage())));
    }

    /**
     * Undoes the keep-screen-on flag and shows the play button; talk is disabled through
     * setPlayingState.
     */
    private void handleStreamStopped() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final IllegalArgumentException e) {
            Logger.error(TAG, "clearFlags()::Failed: " + e.getMessage());
        }
        loadingAnimation.stop();
        binding.loadingIndicator.setVisibility(View.GONE);
        setPlayingState(false);
    }

    /**
     * Used for the first start, for the play button and for the automatic retry. The spinner is
     * shown on the main thread before the executor replaces the player.
     */
    private void restartPlayback() {
        statusToaster.hide();
        startPlayingUi();
        scheduleHideControls();
        executor.execute(() -> recreatePlayerAndRestart());
    }

    private void updateRecordIcon(boolean recording) {
        binding.liveIcon.setImageResource(recording ? R.drawable.live_recording : R.drawable.live);
    }

    private void startTalk() {
        showEndTalkState();
        executor.execute(() -> startTalkOnPlayer());
    }

    private void refreshCaptureButton() {
        getCaptureButton().activate();
    }

    /**
     * Uses the camera's thumbnail when it has one, and plain black otherwise.
     */
    private void updateBackground() {
        final Drawable background;
        if (camera.hasThumbnail())
            background = new BitmapDrawable(context.getResources(), camera.getThumbnail());
        else
            background = new ColorDrawable(ColorResolver.getColor(android.R.color.black));
        binding.background.setBackground(background);
    }

    /**
     * The name and recording icon update at once; the stream itself keeps running.
     */
    private void applyCamera(final Camera camera) {
        this.camera = camera;
        // Display the new camera's name right away as it may
        // take some time for the stream to start
        binding.cameraName.setText(camera.getName());
        updateRecordIcon(camera.isRecording());
    }

    /**
     * getAndSet detaches the player atomically, so each player is handed to release only once, and
     * later synchronized readers find null and do nothing. The release itself runs in the
     * background.
     */
    private void releasePlayer() {
        final StreamPlayer player = playerRef.getAndSet(null);
        ThreadUtils.runInBackground(() -> {
            if (player != null) {
                player.release();
            }
        });
    }

    /**
     * Shows the play button, then detaches and releases the player.
     */
    private void stopPlaybackFromUser() {
        statusToaster.hide();
        setPlayingState(false);
        scheduleHideControls();
        releasePlayer();
    }

    /**
     * Shows the pan/tilt panel and wires its four buttons to PTZ commands; when it is not
     * supported, the panel keeps its layout visibility.
     */
    private void initPanTiltViews(Boolean supported) throws Exception {
        if (supported) {
            binding.panTiltControls.getRoot().setVisibility(View.VISIBLE);
            binding.panTiltControls.leftButton.setOnClickListener(v -> onPanLeftClick(v));
            binding.panTiltControls.rightButton.setOnClickListener(v -> onPanRightClick(v));
            binding.panTiltControls.downButton.setOnClickListener(v -> onPanDownClick(v));
            binding.panTiltControls.upButton.setOnClickListener(v -> onPanUpClick(v));
        } else {
            Logger.warn(TAG, "initPtzViews()::Camera doesn't support pan/tilt or user doesn't have required rights");
        }
    }

    private void enableSensorOrientation() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void stopTalk() {
        resetTalkState();
        executor.execute(() -> stopTalkOnPlayer());
    }

    /**
     * Flashes the view, animates the capture button and then saves the current frame.
     */
    private void takeSnapshot() {
        showCaptureFlash();
        getCaptureButton().capture();
        saveSnapshot();
    }

    private void showPlayingUi() {
        binding.playButton.setVisibility(View.GONE);
        binding.loadingIndicator.setVisibility(View.VISIBLE);
        loadingAnimation.start();
        showPressToTalkDisabled();
    }

    /**
     * Called on each stream start to return the capture button to its initial state.
     */
    private void resetCaptureState() {
        getCaptureButton().reset();
    }

    /**
     * Same pattern as initPanTiltViews, for the zoom in and zoom out buttons.
     */
    private void initZoomViews(Boolean supported) throws Exception {
        if (supported) {
            binding.zoomControls.getRoot().setVisibility(View.VISIBLE);
            binding.zoomControls.zoomInButton.setOnClickListener(v -> onZoomInClick(v));
            binding.zoomControls.zoomOutButton.setOnClickListener(v -> onZoomOutClick(v));
        } else {
            Logger.warn(TAG, "initPtzViews()::Camera doesn't support optical zoom or user doesn't have required rights");
        }
    }

    /**
     * Does nothing if the bottom bar is already at offset 0. Otherwise it slides both bars back,
     * shows the capture controls and restarts the hide timer.
     */
    private void showControlsNow() {
        if (!isControlsShown()) {
            setControlsVisibility(View.VISIBLE);
            // Slide both UI elements back into view
            animateControlsOffset(0);
            showCaptureControls();
            scheduleHideControls();
        }
    }

    /**
     * The animation is built once and reused. It fades from 0 to 1 over 100 ms and then reverses
     * once, so the flash lasts about 200 ms.
     */
    private void showCaptureFlash() {
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0f, 1f);
            fadeAnimation.setDuration(ANIM_DURATION_MS);
            fadeAnimation.setRepeatCount(REPEAT_COUNT);
            fadeAnimation.setRepeatMode(Animation.REVERSE);
            fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimation.setFillAfter(true);
        }
        binding.captureFlash.setVisibility(View.VISIBLE);
        binding.captureFlash.startAnimation(fadeAnimation);
    }

    /**
     * From API 26 it uses a one-shot VibrationEffect at default amplitude; older versions use the
     * plain duration overload. It is skipped when there is no vibrator service.
     */
    private void vibrate() {
        final Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        else if (v != null) {
            v.vibrate(VIBRATE_MS);
        }
    }

    /**
     * The talk button is visible only when the camera reports audio support; the click handler is
     * wired in either case.
     */
    private void updateGeneralCapabilities(CapabilityTypesGeneralCapabilities capabilities) throws Exception {
        binding.talkButton.setVisibility(capabilities.isAudioSupported() ? View.VISIBLE : View.GONE);
        binding.talkButton.setOnClickListener(v -> onTalkButtonClick(v));
    }

    /**
     * Raises the panel's alpha by VISIBLE_ALPHA from its current value, and only when it is
     * supported.
     */
    private void fadeInPanTilt(Boolean supported) throws Exception {
        if (supported) binding.panTiltControls.getRoot().animate().alphaBy(VISIBLE_ALPHA).setDuration(FADE_DURATION_MS);
    }

    /**
     * If the audio capability cannot be loaded, the talk button is hidden rather than offered.
     */
    private void onTalkCapabilityError(Throwable error) throws Exception {
        Logger.error(TAG, "initTalkButton()::Failed to get play-audio capability");
        binding.talkButton.setVisibility(View.GONE);
    }

    private void fadeInZoom(Boolean supported) throws Exception {
        if (supported) binding.zoomControls.getRoot().animate().alphaBy(VISIBLE_ALPHA).setDuration(FADE_DURATION_MS);
    }

    private void onCaptureClick(View view) {
        takeSnapshotIfPlaying();
    }

    private CaptureButton getCaptureButton() {
        return binding.captureButton;
    }

    /**
     * Yields true only when the general capabilities report PTZ, the PTZ capabilities report
     * pan/tilt, and the account may control PTZ. Without general PTZ support, no second request is
     * made.
     */
    private SingleSource checkPtzCapability(CapabilityTypesGeneralCapabilities capabilities) throws Exception {
        if (capabilities.isPtzSupported()) {
            return cameraService.getPtzCapabilities(camera).map(ptzCapabilities ->
                    ptzCapabilities.isPanTiltSupported() && M2Application.getAccount().getPermissions().canControlPtz());
        } else {
            return Single.just(false);
        }
    }

    /**
     * Runs on the executor. The old player is detached and released in the background before the
     * new one is built, so the two never share playerRef.
     */
    private void recreatePlayerAndRestart() {
        final StreamPlayer oldPlayer = playerRef.getAndSet(null);
        if (oldPlayer != null) {
            ThreadUtils.runInBackground(oldPlayer::release);
        }
        createPlayer();
    }

    private void dismissCaptureAndHide() {
        getCaptureButton().dismiss();
        showPressToTalkDisabled();
    }

    /**
     * Skipped when no player exists; the lock keeps the player from being replaced midway through
     * createPlayer.
     */
    private void startTalkOnPlayer() {
        synchronized (playerRef) {
            StreamPlayer player = playerRef.get();
            if (player != null) player.startTalk();
        }
    }

    private void onRetryClick(View view) {
        restartPlayback();
    }

    private void requestHideSystemUi() {
        ThreadUtils.runOnMainThread(this::applySystemUiFlags);
    }

    /**
     * Hides the capture button, fades the PTZ panels and slides the bars out by the bottom bar's
     * height. For example, with a 120 px bar the top bar goes to -120 and the bottom bar to +120.
     */
    private void hideControlsIfVisible() {
        // Hide both main UI elements now
        if (isControlsShown()) {
            hideCaptureAndUnbind();
            // Slide the top bar up and the bottom bar down, out of the screen
            animateControlsOffset(-binding.bottomBar.getHeight());
            setControlsVisibility(View.GONE);
        }
    }

    private void onStopClick(View view) {
        stopPlaybackFromUser();
    }

    /**
     * Skipped when no player exists, for example after releasePlayer has already run.
     */
    private void stopTalkOnPlayer() {
        synchronized (playerRef) {
            final StreamPlayer player = playerRef.get();
            if (player != null) player.stopTalk();
        }
    }

    private void showEndTalkState() {
        showEndTalkButton();
    }

    /**
     * Runs once while the views are built. It shows and wires the supported PTZ panels; on failure
     * it only logs.
     */
    private void bindPtzCapabilities() {
        disposables.add(checkPanTiltSupport().subscribe(
                supported -> initPanTiltViews(supported),
                throwable -> Logger.warn(TAG, "initPtzViews()::Camera doesn't support pan/tilt or user doesn't have required rights")));
        disposables.add(checkZoomSupport().subscribe(supported -> initZoomViews(supported),
                throwable -> Logger.warn(TAG, "initPtzViews()::Camera doesn't support optical zoom or user doesn't have required rights")));
    }

    /**
     * Results are observed on the main thread because they change views. An error hides the talk
     * button.
     */
    private void loadGeneralCapabilities() {
        disposables.add(cameraService.getGeneralCapabilities(camera)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        capabilities -> updateGeneralCapabilities(capabilities),
                        error -> onTalkCapabilityError(error)));
    }

    private void onPreviewClick(final View view) {
        requestShowControls();
    }

    /**
     * The toaster is hidden straight away, and the talk button reset is posted to the main thread,
     * since stopTalk can run from onSaveInstanceState or dismiss.
     */
    private void resetTalkState() {
        statusToaster.hide();
        ThreadUtils.runOnMainThread(this::hideTalkButton);
    }

    /**
     * Inflates with no parent. The landscape layout, controls and capability requests follow, all
     * before the constructor creates the toaster.
     */
    private void initViews() {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_live_view, null, false);
        setContentView(binding.getRoot());
        initLandscapeLayout();
        initControls();
        bindPtzCapabilities();
        loadGeneralCapabilities();
    }

    /**
     * The capture button starts dismissed and is only reactivated if a stream has already started.
     */
    private void initCaptureButton() {
        getCaptureButton().dismiss();
        getCaptureButton().setOnClickListener(v -> onCaptureClick(v));
        getCaptureButton().setBackgrounds(R.drawable.oval_purple_button_transition, R.drawable.oval_purple_transparent_button_transition);
        if (recording) refreshCaptureButton();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * The loading indicator's drawable must be an AnimationDrawable; it loops until a start, stop
     * or error stops it. The surface texture listener is what later starts playback through
     * onSurfaceReady.
     */
    private void initControls() {
        loadingAnimation = (AnimationDrawable) binding.loadingIndicator.getDrawable();
        loadingAnimation.setOneShot(false);
        loadingAnimation.start();
        binding.videoView.setOnClickListener(v -> onPreviewClick(v));
        binding.videoView.refresh();
        binding.videoView.setOpaque(false);
        binding.videoView.setSurfaceTextureListener(new SurfaceTextureListenerAdapter(t -> onSurfaceReady(t)));
        binding.closeButton.setOnClickListener(view -> onCloseClick(view));
        binding.backButton.setOnClickListener(v -> onBackClick(v));
        binding.playButton.setOnClickListener(v -> onRetryClick(v));
        binding.stopButton.setOnClickListener(v -> onStopClick(v));
        binding.cameraName.setText(camera.getName());
        requestUpdateBackground();
        updateRecordIcon(camera.isRecording());
    }

    /**
     * Posted from initLandscapeLayout, so it runs after the background view has been laid out; an
     * IllegalArgumentException is logged instead of thrown.
     */
    private void applyLandscapeFlags() {
        try {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (final IllegalArgumentException e) {
            Logger.error(TAG, "adaptUiSizeForLandscape()::Failed: " + e.getMessage());
        }
    }

    /**
     * The top bar takes the negative of the bottom bar's offset so that the two start mirrored;
     * for example, a bottom offset of 80 puts the top bar at -80.
     */
    private void initLandscapeLayout() {
        binding.background.post(() -> applyLandscapeFlags());
        // Hide the back button in landscape mode
        binding.backButton.setVisibility(View.GONE);
        // Set minimize icon when in landscape mode
        binding.closeButton.setImageResource(R.drawable.exit_fs);
        final float translationY = -binding.bottomBar.getTranslationY();
        binding.topBar.setTranslationY(translationY);
        initCaptureButton();
        requestHideSystemUi();
        requestShowControls();
    }

    /**
     * The bars move in opposite directions: a positive value moves the top bar down and the bottom
     * bar up. 0 returns both to their resting place.
     */
    private void animateControlsOffset(final int translationY) {
        binding.topBar.animate().translationY(translationY).setDuration(TRANSLATION_DURATION_MS).start();
        binding.bottomBar.animate().translationY(-translationY).setDuration(TRANSLATION_DURATION_MS).start();
    }

    private void onBackClick(View view) {
        dismiss();
    }

    /**
     * Restarts the hide timer first, so the controls stay up while the user steers. The command
     * strings used here are Left, Right, Up, Down, In and Out.
     */
    private void sendPtzCommand(final String command) {
        scheduleHideControls();
        disposables.add(M2Application.getApiClient().getCameraService().setPtz(camera.getId(), command).subscribe(
                () -> Logger.debug(TAG, "setCameraPtz()::" + command),
                throwable -> Logger.error(TAG, "setCameraPtz()::" + command + "::Failed: " + throwable.getMessage())));
    }

    private void showSnapshotResult(final boolean success) {
        statusToaster.showMessage(context.getString(success ? R.string.SnapshotSavedAndroid : R.string.UnableToSaveSnapshot));
    }

    /**
     * The state check and the snapshot both run under the player lock; no snapshot is taken unless
     * the player reports Playing.
     */
    private void takeSnapshotIfPlaying() {
        synchronized (playerRef) {
            final StreamPlayer player = playerRef.get();
            if (player != null && player.getState() == StreamPlayer.PlayState.Playing) {
                takeSnapshot();
            }
        }
    }

    /**
     * Wraps each new texture in a Surface, but starts playback only when no player exists, so a
     * player that is already running is kept.
     */
    private void onSurfaceReady(final SurfaceTexture surfaceTexture) {
        surface = new Surface(surfaceTexture);
        synchronized (playerRef) {
            if (playerRef.get() == null) restartPlayback();
        }
    }

    /**
     * With the mic disabled it only shows a message and returns before talking is flipped. When
     * stopping, a listen hint appears unless the audio is full duplex. When starting, a persistent
     * message that depends on the duplex mode appears before the talk starts and the phone
     * vibrates.
     */
    private void toggleTalk() {
        if (!camera.isMicEnabled()) {
            statusToaster.showMessage(context.getString(R.string.TheMicOfYourCam));
            return;
        } else if (talking) {
            stopTalk();
            synchronized (playerRef) {
                final StreamPlayer player = playerRef.get();
                if (player != null && player.getAudioConfig() != null
                        && player.getAudioConfig().getDuplexMode() != AudioDuplexMode.FullDuplex) {
                    statusToaster.showMessage(context.getString(R.string.ListenNow));
                }
            }
        } else {
            synchronized (playerRef) {
                final StreamPlayer player = playerRef.get();
                if (player != null && player.getAudioConfig() != null) {
                    final String message = player.getAudioConfig().getDuplexMode() == AudioDuplexMode.FullDuplex ? context.getString(R.string.SpeakAndListen) :
                            context.getString(R.string.SpeakNow);
                    statusToaster.showPersistent(message);
                }
            }
            startTalk();
            vibrate();
        }
        talking = !talking;
    }

    private void onPanLeftClick(final View view) {
        sendPtzCommand("Left");
    }

    /**
     * Releases only a surface that exists and is still valid.
     */
    private void releaseSurface() {
        if (surface != null && surface.isValid()) surface.release();
    }

    private void showCaptureControls() {
        getCaptureButton().show();
        subscribeCaptureSupport();
    }

    private void onPanRightClick(final View view) {
        sendPtzCommand("Right");
    }

    /**
     * The frame is grabbed on the calling thread and written in the background together with the
     * camera name and current time; the callback reports success or failure in the toaster.
     */
    private void saveSnapshot() {
        final Bitmap bitmap = binding.videoView.getBitmap();
        ThreadUtils.runInBackground(new SnapshotTask(context, bitmap, camera.getName(), System.currentTimeMillis(), success -> showSnapshotResult(success)));
    }

    /**
     * Stores a mutable copy of the current frame as the camera thumbnail. If no bitmap is
     * available, the flag stays set and a later call tries again.
     */
    private void flushSnapshot() {
        if (snapshotPending) {
            binding.videoView.refresh();
            final Bitmap bitmap = binding.videoView.getBitmap();
            if (bitmap != null) {
                camera.setThumbnail(bitmap.copy(bitmap.getConfig(), true));
                snapshotPending = false;
            }
        }
    }

    private void onPanDownClick(final View view) {
        sendPtzCommand("Down");
    }

    /**
     * Posts the hide only while playing, so the controls stay visible when the stream is stopped.
     */
    private void scheduleHideControls() {
        // Why remove + schedule? If an old schedule is still in the queue, it will be dropped now
        handler.removeCallbacks(hideControlsTask);
        if (playing)
            handler.postDelayed(hideControlsTask = () -> hideControlsIfVisible(), HIDE_DELAY_MS);
    }

    /**
     * Unlike the controls, the system bars are re-hidden whether or not the stream is playing.
     */
    private void scheduleHideSystemUi() {
        handler.removeCallbacks(hideSystemUiTask);
        handler.postDelayed(hideSystemUiTask = () -> requestHideSystemUi(), HIDE_DELAY_MS);
    }

    private void onPanUpClick(final View view) {
        sendPtzCommand("Up");
    }

    /**
     * Makes two lookups: the general capabilities, then the PTZ details through
     * checkPtzCapability. The result is delivered on the main thread.
     */
    private Single<Boolean> checkPanTiltSupport() {
        return cameraService.getGeneralCapabilities(camera)
                .flatMap(capabilities -> checkPtzCapability(capabilities))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only one of the play and stop buttons is touched, chosen by the current playing flag.
     */
    private void setControlsVisibility(final int visibility) {
        if (playing) binding.stopButton.setVisibility(visibility);
        else binding.playButton.setVisibility(visibility);
    }

    private void onZoomInClick(final View view) {
        sendPtzCommand("In");
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    private void setOrientation(int orientation) {
        Logger.verbose(TAG, "setOrientation()::orientation = " + orientation);
        ((Activity) context).setRequestedOrientation(orientation);
    }

    /**
     * Compares with exactly 0, so a bar that is still animating counts as hidden.
     */
    private boolean isControlsShown() {
        return binding.bottomBar.getTranslationY() == 0;
    }

    /**
     * A single PTZ lookup that, unlike the pan/tilt path, does not check the general PTZ flag
     * first.
     */
    private Single<Boolean> checkZoomSupport() {
        return cameraService.getPtzCapabilities(camera)
                .map(ptzCapabilities -> ptzCapabilities.isZoomSupported() && M2Application.getAccount().getPermissions().canControlPtz())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Forces sensor landscape, then hands control to the sensor after 5 s. Each call posts another
     * delayed switch; it runs from the constructor and from onResume.
     */
    private void setupOrientation() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Later, switch to sensor-based orientation
        handler.postDelayed(() -> enableSensorOrientation(), ORIENTATION_DELAY_MS);
    }

    /**
     * Mirror of subscribeCaptureSupport, used when the controls hide; it fades out only the
     * supported panels.
     */
    private void bindCapabilityFadeOut() {
        disposables.add(checkPanTiltSupport().subscribe(supported -> fadeOutPanTilt(supported),
                throwable -> Logger.warn(TAG, "isPanTiltSupported()::Failed: " + throwable.getMessage())));
        disposables.add(checkZoomSupport().subscribe(supported -> fadeOutZoom(supported),
                throwable -> Logger.warn(TAG, "isZoomSupported()::Failed: " + throwable.getMessage())));
    }

    private void onZoomOutClick(final View view) {
        sendPtzCommand("Out");
    }

    private void startPlayingUi() {
        ThreadUtils.runOnMainThread(this::showPlayingUi);
    }

    private void hideCaptureAndUnbind() {
        getCaptureButton().hide();
        bindCapabilityFadeOut();
    }

    private void applySystemUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.setSystemUiVisibility(IMMERSIVE_SYSTEM_UI_FLAGS);
        else
            decorView.setSystemUiVisibility(LEGACY_SYSTEM_UI_FLAGS);
    }

    /**
     * Turns off dimming, lets touches outside the dialog pass through while reporting them, pins
     * the window to the top and makes its background transparent. If there is no window, decorView
     * stays null.
     */
    private void configureWindow() {
        final Window window = getWindow();
        this.window = window;
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            this.window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            this.window.getAttributes().gravity = Gravity.TOP;
            this.window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            decorView = this.window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(this);
        }
    }

    @f.a.a_2
    private void setPlayingState(boolean playing) {
        this.playing = playing;
        binding.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        binding.stopButton.setVisibility(this.playing ? View.VISIBLE : View.GONE);
        if (!playing) {
            showPressToTalkDisabled();
        }
    }

    private void showEndTalkButton() {
        binding.talkButton.setText(R.string.End);
        binding.talkButton.setBackgroundResource(R.drawable.red_button);
        binding.talkButton.setCompoundDrawables(null, null, null, null);
        binding.talkButton.setCompoundDrawablePadding(0);
    }

    private void hideTalkButton() {
        binding.talkIndicator.setAlpha(HIDDEN_ALPHA);
        showPressToTalkReady();
    }

    private void onTalkButtonClick(View view) {
        toggleTalk();
    }

    private void showPressToTalkDisabled() {
        binding.talkButton.setText(R.string.PressToTalk);
        binding.talkButton.setBackgroundResource(R.drawable.light_button_selector);
        binding.talkButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_talk_white, 0, 0, 0);
        binding.talkButton.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.standard_16dp));
        binding.talkButton.setEnabled(false);
    }

    /**
     * Safe to call from any thread, because the change is posted to the main thread.
     */
    public void updateCamera(final Camera camera) {
        ThreadUtils.runOnMainThread(() -> applyCamera(camera));
    }

    @f.a.a_2
    @Override
    public void onPlaybackStarted() {
        // Resets the retry streak. Start-up latency is reported only once per created player; for
        // example, a player created at 10,000 ms that starts at 11,250 ms reports 1,250 ms.
        retryCount.set(0);
        playing = true;
        if (startTime > 0L) {
            KeyboardUtils.reportStreamStartTime(true, System.currentTimeMillis() - startTime);
            startTime = -1L;
        }
        ThreadUtils.runOnMainThread(this::handleStreamStarted);
    }

    @f.a.a_2
    @Override
    public void onPlaybackStopped() {
        // Ignored when not playing, or while a retry is under way (retryCount is non-zero), so a
        // stop caused by a retry does not show the play button.
        if (playing && retryCount.get() == 0) {
            ThreadUtils.runOnMainThread(this::handleStreamStopped);
        }
    }

    /**
     * Allows one automatic retry per failure streak. The first error reads 0 from getAndIncrement
     * and restarts; the second reads 1, shows the error and resets the count to 0, so the next
     * error retries again. Errors are ignored while inactive, which is after onSaveInstanceState
     * and dismiss.
     */
    @Override
    public void onVideoPlayError() {
        if (!active) return;
        // Cleared before the retry so that a stop callback during the restart is ignored by
        // onPlaybackStopped.
        playing = false;
        if (retryCount.getAndIncrement() < 1) {
            Logger.info(TAG, "onVideoPlayError()::Retrying...");
            restartPlayback();
        } else {
            Logger.warn(TAG, "onVideoPlayError()::Failed on retry");
            statusToaster.hide();
            statusToaster.showError(context.getString(R.string.VideoNotAvailableError));
            BackgroundRunner.run(this::showPlaybackError);
            retryCount.set(0);
        }
    }

    /**
     * Reactivates the dialog and clears any pending thumbnail. The stop handler is run to bring
     * the buttons in line with the playing flag, and the orientation is forced to landscape again.
     */
    public void onResume() {
        active = true;
        snapshotPending = false;
        // Ensure UI is consistent with state
        onPlaybackStopped();
        binding.videoView.refresh();
        setupOrientation();
    }

    @Override
    public void onBackPressed() {
        // Ignored while inactive, so back presses after onSaveInstanceState or dismiss do nothing.
        if (active) dismiss();
    }

    @Override
    public void onSystemUiVisibilityChange(final int visibility) {
        // 0 means no system UI flags remain set, that is the bars have reappeared; the controls
        // come back and the bars hide again after the delay.
        if (visibility == 0) {
            requestShowControls();
            scheduleHideSystemUi();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    @NonNull
    public Bundle onSaveInstanceState() {
        // Turned inactive first, so that errors from the player being released do not restart it.
        // The thumbnail is flushed while a frame may still be available; then the talk stops, the
        // player is released and the capture button is reset.
        active = false;
        flushSnapshot();
        stopTalk();
        releasePlayer();
        binding.videoView.refresh();
        initCaptureButton();
        return super.onSaveInstanceState();
    }

    /**
     * Cleanup runs even if super.dismiss() throws IllegalArgumentException. The dialog turns
     * inactive, so a late player error does not restart playback. clear() disposes pending
     * requests but keeps the container usable for later subscriptions.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (final IllegalArgumentException e) {
            Logger.exception(TAG, "dismiss()::Failed", e);
        }
        active = false;
        statusToaster.hide();
        flushSnapshot();
        stopTalk();
        releasePlayer();
        // The surface is released only here; onSaveInstanceState keeps it, so a later surface
        // callback can reuse the view.
        releaseSurface();
        disposables.clear();
    }

    public Camera getCamera() {
        return camera;
    }
}
