/*
 * A RecyclerView row that shows one camera and implements PlayerView so a player can drive it.
 * bindCamera stores the camera and list size, applies them to the data binding, then uses the
 * camera status and a saved player state to pick a StreamerHolder by index from the
 * HolderStateTracker. bindStreamer hands that holder a Bundle with the binding, camera, size,
 * shared disposables, audio mode and screen listener. The PlayerView callbacks save a numeric
 * state per camera id in the RowStateProvider and rebind a streamer, so a later bindCamera can
 * restore the view through dispatchPlayerState. Tapping the video toggles controls that hide
 * themselves after a delay.
 */
package app.dashboard.camera.holder;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.widget.ImageViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import sdk.player.AudioDuplexMode;
import app.events.Camera;
import app.mobile.core.databinding.ItemCameraBinding;
import app.device.ColorResolver;
import app.dashboard.camera.holder.streamer.HolderStateTracker;
import app.dashboard.camera.holder.streamer.StreamerHolder;
import app.dashboard.player.row.RowStateProvider;
import app.mobile.core.ui.live.dashboard.player.view.PlayerView;
import dashboard.DashboardFragment;
import app.widget.StatusToaster;
import app.mobile.core.ui.widget.animation.listener.VisibilityAnimationListener;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;

public class CameraViewHolder extends RecyclerView.ViewHolder implements PlayerView {
    /**
     * One set for the whole holder: every Bundle built in bindStreamer carries it, so the
     * subscriptions the streamer holders add all collect here.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final RowStateProvider playerStateManager;
    // Delay before the shown controls hide again
    private static final int DELAY_MS = 3000;

    private Handler handler;
    /**
     * Held weakly so the row does not keep the listener alive, which means get() in bindStreamer
     * can pass null once the listener is gone.
     */
    private WeakReference<DashboardFragment.KeepOnListener> screenHandlerRef;
    private int cameraListSize;

    private StatusToaster statusView;
    private ItemCameraBinding binding;
    private Camera camera;
    /**
     * Set only by startAudio and null before the first audio start; dispatchPlayerState(2),
     * showSpeakNow and every new Bundle reuse the last value.
     */
    private AudioDuplexMode audioStreamingMethod;

    private final HolderStateTracker binderPool;


    public CameraViewHolder(View item_camera, HolderStateTracker cameraHolderBinderPool, RowStateProvider playerStateManager, DashboardFragment.KeepOnListener screenEventListener) {
        super(item_camera);
        this.binderPool = cameraHolderBinderPool;
        // The no-argument Handler uses the Looper of the thread that builds the holder, so the
        // auto-hide runnable runs on that thread.
        this.handler = new Handler();
        this.playerStateManager = playerStateManager;
        this.screenHandlerRef = new WeakReference<>(screenEventListener);
        binding = DataBindingUtil.bind(item_camera);
        statusView = new StatusToaster(binding.statusText);
        // Details show when either the app-wide setting or the user-level setting enables them.
        binding.setShowDetails(M2Application.getSettings().isDetailsEnabled() || M2Application.getUserComponent().getUserSettings().isDetailsEnabled());
    }


    /**
     * playerState is the value saved in the RowStateProvider for this camera and is read only for
     * a Connected camera that is not Private; any status not listed binds no streamer and leaves
     * the views as they were.
     */
    public void bindCamera(Camera cam, int size, int playerState) {
        this.camera = cam;
        this.cameraListSize = size;
        binding.setCamera(cam);
        // Applies the camera to the layout now, so the view changes below are made on top of
        // freshly bound values.
        binding.executePendingBindings();
        switch (cam.getStatus()) {
            case Connected:
                // A Private arm mode overrides whatever player state was saved.
                if (cam.getArmMode() == Camera.ArmMode.Private) {
                    bindStreamer(binderPool.get(7));
                } else {
                    dispatchPlayerState(playerState);
                }
                break;
            case UpdatingFirmware:
                bindStreamer(binderPool.get(2));
                break;
            case Disconnected:
                binding.stateIcon.setImageResource(R.drawable.ic_camera_offline);
                ImageViewCompat.setImageTintList(binding.stateIcon, ColorStateList.valueOf(ColorResolver.getColor(R.color.white)));
                binding.stateText.setText(R.string.CloudCamOffline);
                bindStreamer(binderPool.get(1));
                break;
        }
    }

    @Override
    public void startAudio(AudioDuplexMode method) {
        audioStreamingMethod = method;
        // State 2 is what dispatchPlayerState later maps back to startAudio when the row is
        // rebound.
        playerStateManager.setState(camera.getId(), 2);
        bindStreamer(binderPool.get(4));
        // Only the audio path lets a tap on the video toggle the controls; showConnecting removes
        // the listener again.
        setupVideoClickListener();
    }

    @Override
    public void showUpdating() {
        playerStateManager.setState(camera.getId(), 1);
        bindStreamer(binderPool.get(5));
    }

    @Override
    public void showSpeakNow() {
        statusView.hide();
        // Full duplex gets the speak-and-listen prompt and any other mode the speak-now prompt;
        // the message stays until hidden.
        String text = binding.getRoot().getContext().getString(audioStreamingMethod == AudioDuplexMode.FullDuplex ? R.string.SpeakAndListen : R.string.SpeakNow);
        statusView.showPersistent(text);
        playerStateManager.setState(camera.getId(), 3);
        bindStreamer(binderPool.get(6));
    }

    @Override
    public void showListenNow() {
        statusView.hide();
        // In full duplex nothing new is shown, so the status stays empty after the hide above.
        if (audioStreamingMethod != AudioDuplexMode.FullDuplex) {
            statusView.showMessage(binding.getRoot().getContext().getString(R.string.ListenNow));
        }
    }

    @Override
    public void showMicError() {
        statusView.hide();
        statusView.showMessage(binding.getRoot().getContext().getString(R.string.TheMicOfYourCam));
    }

    @Override
    public void showUnavailable() {
        // Resets the saved state to 0, so a later rebind of a connected camera takes the default
        // branch to streamer 0.
        playerStateManager.setState(camera.getId(), 0);
        bindStreamer(binderPool.get(0));
        statusView.showError(binding.getRoot().getContext().getString(R.string.VideoNotAvailableError));
    }

    @Override
    public void showConnecting() {
        playerStateManager.setState(camera.getId(), 0);
        binding.recordButton.setVisibility(View.VISIBLE);
        binding.playButton.setVisibility(View.GONE);
        binding.loadingAnimation.stopAnimating();
        binding.loadingBackground.setVisibility(View.GONE);
        binding.loadingAnimation.setVisibility(View.GONE);
        binding.snapshotButton.setVisibility(View.INVISIBLE);
        binding.muteButton.setVisibility(View.INVISIBLE);
        clearVideoClickListener();
        // Also cancels any pending auto-hide, so it cannot fire after the reset.
        hideControls();
        // Rebinds with state 0: a Connected camera that is not Private reaches streamer 0 through
        // dispatchPlayerState, while other statuses take their own branch.
        bindCamera(camera, cameraListSize, 0);
        statusView.hide();
    }

    @Override
    public void hideStatus() {
        statusView.hide();
    }

    // Restores the view for a player state; state 1 keeps the current one
    private void dispatchPlayerState(int state) {
        switch (state) {
            case 1:
                break;
            case 2:
                startAudio(audioStreamingMethod);
                break;
            case 3:
                showSpeakNow();
                break;
            default:
                // Covers state 0 and any unrecognised value.
                bindStreamer(binderPool.get(0));
                break;
        }
    }

    private void bindStreamer(StreamerHolder holder) {
        // A new Bundle on each call, so it captures the current camera, list size and audio mode.
        holder.bind(new StreamerHolder.Bundle(binding, camera, cameraListSize, disposables, audioStreamingMethod, screenHandlerRef.get()));
    }

    public TextureView getVideoView() {
        return binding.videoView;
    }

    public void setCameraClickListener(View.OnClickListener listener) {
        // The snapshot button runs the given listener first and then plays the flash overlay.
        binding.snapshotButton.setOnClickListener(v -> runClickAndFlash(listener, v));
    }

    private void flashView() {
        Animation animation = AnimationUtils.loadAnimation(binding.flashOverlay.getContext(), R.anim.flash);
        // The overlay and GONE are passed to the listener so it can act on the overlay as the
        // animation runs.
        animation.setAnimationListener(new VisibilityAnimationListener(binding.flashOverlay, View.GONE));
        binding.flashOverlay.setVisibility(View.VISIBLE);//make sure it's visible when fired
        binding.flashOverlay.startAnimation(animation);
    }

    public void setButtonsClickListener(View.OnClickListener l) {
        binding.liveButton.setOnClickListener(l);
        binding.settingsButton.setOnClickListener(l);
        binding.retryButton.setOnClickListener(l);
        binding.privacyButton.setOnClickListener(l);
        binding.removeButton.setOnClickListener(l);
        binding.timelineButton.setOnClickListener(l);
    }

    public void setMuteClickListener(View.OnClickListener l) {
        binding.muteButton.setOnClickListener(l);
    }

    public void setRecordClickListener(View.OnClickListener l) {
        binding.recordButton.setOnClickListener(l);
    }

    public void setPlayClickListener(View.OnClickListener l) {
        binding.playButton.setOnClickListener(l);
    }

    private void setupVideoClickListener() {
        binding.videoView.setOnClickListener(this::onVideoClick);
    }

    private void clearVideoClickListener() {
        binding.videoView.setOnClickListener(null);
    }

    private void setControlsVisibility(int visibility) {
        binding.playButton.setVisibility(visibility);
        binding.controlsBar.setVisibility(visibility);
        binding.controlsShade.setVisibility(visibility);
    }

    private void toggleControls() {
        // The play button's visibility stands for all three controls, since setControlsVisibility
        // always sets them together.
        if (binding.playButton.getVisibility() != View.VISIBLE) {
            showControlsAutoHide();
        } else {
            hideControls();
        }
    }

    private void onVideoClick(View v) {
        toggleControls();
    }

    private void hideControls() {
        // Passing null removes every pending callback and message on this handler, which here is
        // the auto-hide.
        handler.removeCallbacksAndMessages(null);
        setControlsVisibility(View.GONE);
    }

    private void runClickAndFlash(final View.OnClickListener listener, View v) {
        listener.onClick(v);
        flashView();
    }

    private void showControlsAutoHide() {
        setControlsVisibility(View.VISIBLE);
        // Cancelling first makes each tap restart the countdown instead of queuing extra hides.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::hideControls, DELAY_MS);
    }

}
