/*
 * Runs the incoming-call screen for a doorbell camera: live video from a StreamPlayer drawn on a
 * texture from a RingingView, a prompt to enable the camera microphone when it is off, and two-way
 * talk driven by the mute toggle. Ringing uses a portrait view; accepting requests landscape, and
 * onConfigurationChanged then builds a landscape view and repeats the subscription sequence that
 * onStart runs. The player is created on an io thread when a texture arrives, used from executor,
 * io and callback threads, and released on its own thread in onStop. onStart and onStop mark the
 * call active or inactive in the camera settings.
 */
package com.norlenex.nubo.feature.doorbell;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.camera.manager.api.CameraSettings;
import core.mobile.app.data.model.MicrophoneState;
import app.session.StreamStateHolder;
import core.mobile.app.databinding.DoorbellRingingBinding;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import core.mobile.app.ui.doorbell.ringing.LandscapeRingingView;
import core.mobile.app.ui.doorbell.ringing.PortraitRingingView;
import core.mobile.app.ui.doorbell.ringing.RingingView;
import core.mobile.app.ui.player.listener.BasePlayerListener;
import app.log.Logger;
import sdk.player.SessionTokenFactory;
import sdk.player.StreamPlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoorbellRingingActivity extends BaseTrackedActivity {

    private static final String logTag = "DoorbellRingingActivity";
    /**
     * 30 * 1000 gives 30000 ms, that is 30 seconds.
     */
    public static final long CALL_TIMEOUT_MS = 30 * 1000L;

    private static final String EXTRA_ACCEPT_CALL = "ACCEPT_CALL";
    private static final String EXTRA_MUTE_CALL = "MUTE_CALL";

    /**
     * Runs updateAudioStream off the main thread; onStop shuts it down and onStart replaces it,
     * since a shut-down executor rejects new tasks.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile because it is written on io and release threads and read on executor, io and player
     * callback threads; null means no player, which makes updateAudioStream do nothing and lets
     * the next texture build a new one.
     */
    private volatile StreamPlayer streamer;

    private DoorbellRingingBinding binding;
    private CameraSettings cameraSettings;
    private RingingView ringingView;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * micEnabled mirrors the camera's microphone state, muteCall defaults to true when its extra
     * is missing, and acceptCall, once true, is not set back to false in this instance.
     */
    private boolean micEnabled;
    private boolean muteCall;
    private boolean acceptCall;

    private long cameraId;
    private String cameraName;

    /**
     * Only the most recently built dialog is kept, so a newer dialog replaces the reference to an
     * older one.
     */
    private Dialog dialog;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ringingView = new LandscapeRingingView(this, binding);
        } else {
            ringingView = new PortraitRingingView(this, binding);
        }
        // Same steps in the same order as the else branch of onStart, so the new view gets its own
        // camera id, texture, mute and accept subscriptions.
        hideCameraName();
        observeMicState();
        applyCameraId();
        observeTexture();
        showCameraName();
        initMuteView();
        observeAcceptEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before the content view is set, which the binding call
        // below does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_doorbell_ringing);

        cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        cameraName = getIntent().getStringExtra("CAMERA_NAME");
        muteCall = getIntent().getBooleanExtra(EXTRA_MUTE_CALL, true);

        cameraSettings = M2Application.managers().cameraSettings();

        // The loader stays until PlayerStateListener reports Playing or Ended.
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.loadingView.startAnimating();

        handleAcceptCallIntent();
    }

    private void handleAcceptCallIntent() {
        acceptCall = getIntent().getBooleanExtra(EXTRA_ACCEPT_CALL, false);
        if (acceptCall) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Only an accepted call that still carries a notification id cancels it, and removing
            // the extra keeps it from being cancelled again.
            if (notificationManager != null && getIntent().hasExtra("NOTIFICATION_ID")) {
                notificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                getIntent().removeExtra("NOTIFICATION_ID");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop shut the executor down, so a restart needs a new one before initMuteView
        // schedules work on it.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        cameraSettings.setCallActive(cameraId, true);
        // On the first start of an accepted call the extra is removed and landscape requested,
        // leaving set-up to onConfigurationChanged; later starts find no extra and set up here,
        // picking landscape from acceptCall.
        if (getIntent().getBooleanExtra(EXTRA_ACCEPT_CALL, false)) {
            getIntent().removeExtra(EXTRA_ACCEPT_CALL);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (acceptCall) {
                ringingView = new LandscapeRingingView(this, binding);
            } else {
                ringingView = new PortraitRingingView(this, binding);
            }
            hideCameraName();
            observeMicState();
            applyCameraId();
            observeTexture();
            showCameraName();
            initMuteView();
            observeAcceptEvents();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cameraSettings.setCallActive(cameraId, false);
        ringingView.release();
        // The player is released on a fresh thread, not on the main thread and not on executor,
        // which is shut down just below.
        Executors.newSingleThreadExecutor().execute(this::releaseStreamer);
        if (dialog != null) {
            dialog.dismiss();
        }
        executor.shutdown();
        disposables.clear();
    }

    private void releaseStreamer() {
        if (streamer != null) {
            // Talk is stopped and the volume dropped before release, and clearing the field lets a
            // later texture build a new player.
            streamer.stopTalk();
            Logger.info(logTag, "onStop()::AUDIO STOPPED");
            streamer.setVolume(0f);
            Logger.info(logTag, "onStop()::PAUSED");
            streamer.release();
            Logger.info(logTag, "onStop()::RELEASED");
            streamer = null;
        }
    }

    private void observeAcceptEvents() {
        // An accept click only sets acceptCall and asks for landscape; the landscape view is built
        // when the configuration change arrives.
        disposables.add(
            ringingView
                .acceptClicks()
                .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(this::forceLandscape)
        );
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    private void startMicCapture() {
        // Passes whether the mic is still disabled; each emitted value reopens the enable dialog,
        // and onMicRequired ignores the value itself.
        disposables.add(ringingView
            .microphoneClicks(!micEnabled)
            .subscribe(this::onMicRequired)
        );
    }

    private void enableCameraMic() {
        // Results come on the main thread because the callbacks dismiss the dialog and show a
        // toast.
        disposables.add(
            M2Application
                .api()
                .getCameraService()
                .setMicrophoneEnabled(cameraId, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onMicEnabled,
                    this::onMicEnableFailed
                )
        );
    }

    private void onMicEnabled() throws Exception {
        // Dismisses the dialog that offered Enable; mic clicks are subscribed again only for an
        // accepted call, now passing false.
        dialog.dismiss();
        micEnabled = true;
        if (acceptCall) {
            startMicCapture();
        }
    }

    private void onMicEnableFailed(Throwable t) throws Exception {
        dialog.dismiss();
        Toast.makeText(this, "Failed to enable camera mic", Toast.LENGTH_LONG).show();
    }

    private void onMicStateLoaded(final MicrophoneState microphoneState) {
        micEnabled = microphoneState.isEnabled();
        // A disabled mic shows the dialog at once, and mic clicks are subscribed in both cases.
        if (!micEnabled) {
            showMicDisabledDialog();
        }
        startMicCapture();
    }

    private void onMicRequired(final Integer micResId) throws Exception {
        showMicDisabledDialog();
    }

    private void showMicDisabledDialog() {
        this.dialog = new AlertDialogBuilder(this)
            .setTitle(getString(R.string.CameraMicrophoneDisabledtitle))
            .setMessage(getString(R.string.CameraMicrophoneDisableddetailed))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.Enable))
            .setPositiveAction(this::enableCameraMic)
            .setNegativeButton(getString(R.string.KeepDisabled))
            .setNegativeAction(this::dismissDialog)
            .build();
        dialog.show();
    }

    private void observeMicState() {
        disposables.add(M2Application
            .api()
            .getCameraService()
            .getMicrophone(cameraId)
            .onErrorReturnItem(new MicrophoneState(false))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onMicStateLoaded)
        );
    }

    private void onTextureAvailable(final SurfaceTexture surfaceTexture) throws Exception {
        // Only the first texture creates a player; later ones, for example from a rebuilt view,
        // keep the existing player until onStop clears it.
        if (streamer == null) {
            initStreamer(surfaceTexture);
        }
    }

    private void observeTexture() {
        // Texture emissions are handled on the io scheduler, so the player is built off the main
        // thread.
        disposables.add(ringingView
            .surfaceTextureReady()
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .subscribe(this::onTextureAvailable));
    }

    private void initMuteView() {
        Logger.info(logTag, "initMuteView()::" + muteCall);
        // Applies the starting mute state right away; with no player yet this does nothing, and
        // the Playing callback applies it later.
        executor.execute(this::updateAudioStream);
        disposables.add(
            ringingView.muteToggles(muteCall)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .subscribe(this::onMuteChanged)
        );
    }

    private void applyCameraId() {
        ringingView.setCameraId(cameraId);
    }

    private void onMuteChanged(Boolean mute) throws Exception {
        Logger.info(logTag, "initMuteView()::" + muteCall + " -> " + mute);
        muteCall = mute;
        // For example, unmuting an accepted call that is Playing calls startTalk, and muting calls
        // stopTalk.
        updateAudioStream();
    }

    private void initStreamer(final SurfaceTexture surfaceTexture) {
        // The surface wraps the view's texture, so the video is drawn into the ringing view.
        streamer = new StreamPlayer(getApplicationContext(), new Surface(surfaceTexture));
        Logger.info(logTag, "initStreamer()::INSTANTIATED");
        // The REST path is appended to the application's base URL, and the session token below is
        // built from the camera id.
        streamer.setServer(new StreamStateHolder(), M2Application.getBaseUrl() + "/rest/v2.2/");
        Logger.info(logTag, "initStreamer()::PROVIDER SET");
        streamer.setListener(new PlayerStateListener());
        Logger.info(logTag, "initStreamer()::LISTENER SET");
        streamer.setSessionToken(SessionTokenFactory.create(cameraId));
        Logger.info(logTag, "initStreamer()::ITEM SET");
        streamer.setVolume(1f);
        Logger.info(logTag, "initStreamer()::PLAY");
    }

    private void updateAudioStream() {
        // Talk changes only while Playing: muted stops talk, unmuted starts it only after the call
        // is accepted, and an unmuted call that is still ringing is left alone.
        if (streamer == null) {
            return;
        }
        if (streamer.getState() == StreamPlayer.PlayState.Playing) {
            if (muteCall) {
                Logger.info(logTag, "toggleAudioStream()::stopAudioStreaming()");
                streamer.stopTalk();
            } else {
                if (acceptCall) {
                    Logger.info(logTag, "toggleAudioStream()::startAudioStreaming()");
                    streamer.startTalk();
                }
            }
        }
    }

    private void showCameraName() {
        ringingView.showCameraName(cameraName);
    }

    private void hideCameraName() {
        ringingView.hideCameraName(cameraName);
    }

    private void forceLandscape() throws Exception {
        acceptCall = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The keys match those read in onCreate and handleAcceptCallIntent; newIntent builds this
     * bundle and wraps it through newIntentWithArgs.
     */
    public static Bundle buildArgs(
        final long cameraId,
        final String cameraName,
        final boolean acceptCall,
        final boolean muteCall
    ) {
        final Bundle args = new Bundle();
        args.putLong("CAMERA_ID", cameraId);
        args.putString("CAMERA_NAME", cameraName);
        args.putBoolean(EXTRA_ACCEPT_CALL, acceptCall);
        args.putBoolean(EXTRA_MUTE_CALL, muteCall);
        return args;
    }

    public static Intent newIntentWithArgs(
        final Context context,
        final Bundle args
    ) {
        final Intent intent = new Intent(context, DoorbellRingingActivity.class);
        intent.putExtras(args);
        return intent;
    }

    public static Intent newIntent(
        final Context context,
        final long cameraId,
        final String cameraName,
        final boolean acceptCall,
        final boolean muteCall
    ) {
        return newIntentWithArgs(
            context,
            buildArgs(
                cameraId,
                cameraName,
                acceptCall,
                muteCall
            )
        );
    }

    /**
     * Each view change is posted with runOnUiThread, so these callbacks work from whatever thread
     * the player uses.
     */
    public class PlayerStateListener extends BasePlayerListener {

        private PlayerStateListener() {}

        private void showPlayingState() {
            binding.loadingView.stopAnimating();
            binding.loadingView.setVisibility(View.GONE);
            binding.playbackControls.setVisibility(View.VISIBLE);
            binding.playbackOverlay.setVisibility(View.VISIBLE);
            binding.statusView.setVisibility(View.INVISIBLE);
        }

        private void showEndedState() {
            binding.loadingView.stopAnimating();
            binding.loadingView.setVisibility(View.GONE);
            binding.playbackControls.setVisibility(View.GONE);
            binding.playbackOverlay.setVisibility(View.GONE);
            binding.statusView.setVisibility(View.INVISIBLE);
        }

        private void showBufferingState() {
            binding.loadingView.setVisibility(View.VISIBLE);
            binding.loadingView.startAnimating();
            binding.playbackControls.setVisibility(View.GONE);
            binding.playbackOverlay.setVisibility(View.GONE);
            binding.statusView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPlayStateChanged(final StreamPlayer.PlayState newState) {
            // Read once: the release thread may clear the field while a callback is on its way.
            final StreamPlayer player = getStreamer();
            switch (newState) {
                // Buffering and Paused both stop talk and bring the loader back.
                case Buffering:
                case Paused:
                    if (player != null) {
                        player.stopTalk();
                    }
                    runOnUiThread(this::showBufferingState);
                    break;
                case Playing:
                    // Playing applies the mute and accept state again, which starts talk if the
                    // call is accepted and unmuted.
                    toggleAudioOf(DoorbellRingingActivity.this);
                    runOnUiThread(this::showPlayingState);
                    break;
                case Ended:
                    // Ended stops talk and hides both the loader and the controls.
                    if (player != null) {
                        player.stopTalk();
                    }
                    runOnUiThread(this::showEndedState);
                    break;
                default: break;
            }
        }

        @Override
        public void onEvent(final StreamPlayer.StreamEvent event) {
        }

        @Override
        public void onStatusChanged(final StreamPlayer.Status newStatus) {
            super.onStatusChanged(newStatus);
            // Only Failed is logged, with the player's error when a player is still set.
            if (newStatus == StreamPlayer.Status.Failed) {
                Logger.error(logTag, "onStatusChanged()::Failed: " + (getStreamer() != null ? getStreamer().getError() : "null"));
            }
        }
    }

    private StreamPlayer getStreamer() {
        return streamer;
    }

    /**
     * Static bridge from the listener to updateAudioStream of the given activity.
     */
    private static void toggleAudioOf(final DoorbellRingingActivity activity) {
        activity.updateAudioStream();
    }
}
