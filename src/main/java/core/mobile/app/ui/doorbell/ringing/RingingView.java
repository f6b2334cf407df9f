/*
 * Wraps the call layout's binding and turns its widgets into Rx streams: the surface texture, one
 * accept completion, mute toggle states and microphone taps. The accepted flag picks which buttons
 * show. Callers pass the current mute and microphone states when they ask for those streams, and
 * must call release to detach the texture listener.
 */
package core.mobile.app.ui.doorbell.ringing;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.norlenex.nubo.R;

import app.liveplayer.dialog.listener.SurfaceTextureListenerAdapter;
import core.mobile.app.databinding.DoorbellRingingBinding;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * The doorbell call screen's controls: the stream, accept, mute and the camera microphone. While
 * ringing only accept shows; once accepted, mute and the microphone.
 */
public class RingingView {

    private final DoorbellRingingBinding binding;
    /**
     * A BehaviorSubject replays the latest texture, so a subscriber that arrives after the texture
     * became ready still gets it.
     */
    private final BehaviorSubject<SurfaceTexture> textures = BehaviorSubject.create();
    /**
     * Completes once: further accept taps do nothing, and a subscriber that arrives after the
     * first tap completes at once.
     */
    private final CompletableSubject accepts = CompletableSubject.create();
    private final PublishSubject<Boolean> mutes = PublishSubject.create();
    private final PublishSubject<Integer> microphoneClicks = PublishSubject.create();
    private boolean microphoneDisabled;

    protected RingingView(Activity activity, DoorbellRingingBinding binding, boolean accepted) {
        this.binding = binding;
        binding.acceptButton.setVisibility(accepted ? View.GONE : View.VISIBLE);
        binding.muteButton.setVisibility(accepted ? View.VISIBLE : View.GONE);
        binding.microphoneButton.setVisibility(accepted ? View.VISIBLE : View.GONE);
        binding.acceptButton.setOnClickListener(v -> accepts.onComplete());
        binding.muteButton.setOnCheckedChangeListener((button, checked) -> mutes.onNext(checked));
        binding.microphoneButton.setOnClickListener(v -> {
            // Taps while the microphone is on emit nothing. The flag is set by microphoneClicks,
            // so it stays false until that method is called.
            if (microphoneDisabled) {
                microphoneClicks.onNext(R.string.CameraMicrophoneDisabledtitle);
            }
        });
        TextureView videoView = binding.videoView;
        // A texture that already exists is pushed here directly, because it became available
        // before the listener below was set.
        if (videoView.isAvailable()) {
            textures.onNext(videoView.getSurfaceTexture());
        }
        videoView.setSurfaceTextureListener(new SurfaceTextureListenerAdapter(textures::onNext));
    }

    public void setCameraId(long cameraId) {
        binding.getRoot().setTag(cameraId);
    }

    public void showCameraName(String name) {
        binding.cameraName.setText(name);
        binding.cameraName.setVisibility(View.VISIBLE);
    }

    public void hideCameraName(String name) {
        binding.cameraName.setVisibility(View.INVISIBLE);
    }

    public Observable<SurfaceTexture> surfaceTextureReady() {
        return textures;
    }

    public Completable acceptClicks() {
        return accepts;
    }

    /**
     * The mute toggle's changes, starting from the given state.
     */
    public Observable<Boolean> muteToggles(boolean muted) {
        // Setting the state fires the change listener only if the state differs, and that emission
        // reaches only observers already subscribed to the PublishSubject, not the caller about to
        // subscribe.
        binding.muteButton.setChecked(muted);
        return mutes;
    }

    /**
     * Taps on the microphone button while the camera's microphone is off, as the message to show.
     */
    public Observable<Integer> microphoneClicks(boolean disabled) {
        microphoneDisabled = disabled;
        return microphoneClicks;
    }

    public void release() {
        binding.videoView.setSurfaceTextureListener(null);
    }
}
