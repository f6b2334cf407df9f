/*
 * Binds the doorbell call layout by looking up each view once by id from the root. RingingView
 * drives the accept, mute and microphone buttons and takes its surface texture from videoView.
 */
package core.mobile.app.databinding;

import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

public class DoorbellRingingBinding extends HandWrittenBinding {

    public final AnimatedImageView loadingView;
    public final View playbackControls;
    public final View playbackOverlay;
    public final TextView statusView;
    public final TextView cameraName;
    /**
     * RingingView reads and listens for this view's SurfaceTexture, so the id must name a
     * TextureView, or construction throws ClassCastException.
     */
    public final TextureView videoView;
    public final Button acceptButton;
    /**
     * A ToggleButton, since the mute control reports a checked state rather than plain clicks.
     */
    public final ToggleButton muteButton;
    public final Button microphoneButton;

    public DoorbellRingingBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        loadingView = root.findViewById(R.id.loading_view);
        playbackControls = root.findViewById(R.id.playback_controls);
        playbackOverlay = root.findViewById(R.id.playback_overlay);
        statusView = root.findViewById(R.id.status_view);
        cameraName = root.findViewById(R.id.camera_name);
        videoView = root.findViewById(R.id.video_view);
        acceptButton = root.findViewById(R.id.accept_button);
        muteButton = root.findViewById(R.id.mute_button);
        microphoneButton = root.findViewById(R.id.microphone_button);
    }
}
