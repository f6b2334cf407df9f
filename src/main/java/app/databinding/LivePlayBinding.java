/*
 * Hand-written view binding for the live player screen. The constructor looks up each view once by
 * id under the given root and keeps it in a public final field. The pan-tilt and zoom groups find
 * their buttons under their own container view rather than the screen root. Callers read the
 * fields directly, and nothing is looked up again.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.player.liveplayer.button.CaptureButton;

import app.widget.VideoTextureView;

public class LivePlayBinding extends HandWrittenBinding {

    /**
     * Its buttons are found inside the pan_tilt_controls container, so their ids need only be
     * unique within that container.
     */
    public static class PanTiltControls {

        /**
         * getRoot returns this container, the one view to show or hide when changing the whole
         * group.
         */
        private final View root;
        public final Button leftButton;
        public final Button rightButton;
        public final Button upButton;
        public final Button downButton;

        /**
         * Only LivePlayBinding builds this. A null root, which is what a layout without the
         * container yields, makes these lookups throw a NullPointerException.
         */
        PanTiltControls(View root) {
            this.root = root;
            leftButton = root.findViewById(R.id.left_button);
            rightButton = root.findViewById(R.id.right_button);
            upButton = root.findViewById(R.id.up_button);
            downButton = root.findViewById(R.id.down_button);
        }

        public View getRoot() {
            return root;
        }
    }

    /**
     * Its buttons are found inside the zoom_controls container, which getRoot returns for showing
     * or hiding both buttons at once.
     */
    public static class ZoomControls {

        private final View root;
        public final Button zoomInButton;
        public final Button zoomOutButton;

        ZoomControls(View root) {
            this.root = root;
            zoomInButton = root.findViewById(R.id.zoom_in_button);
            zoomOutButton = root.findViewById(R.id.zoom_out_button);
        }

        public View getRoot() {
            return root;
        }
    }

    public final TextView statusMessage;
    public final Button talkButton;
    public final View talkIndicator;
    public final PanTiltControls panTiltControls;
    public final ZoomControls zoomControls;
    public final ImageView loadingIndicator;
    public final ImageView liveIcon;
    public final View background;
    public final TextView cameraName;
    public final View captureFlash;
    public final CaptureButton captureButton;
    public final ImageButton playButton;
    public final ImageButton stopButton;
    public final View topBar;
    public final View bottomBar;
    public final ImageButton closeButton;
    public final ImageButton backButton;
    public final VideoTextureView videoView;

    public LivePlayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // An id missing from the layout leaves its field null. The two control groups differ,
        // since their containers must be present.
        statusMessage = root.findViewById(R.id.status_message);
        talkButton = root.findViewById(R.id.talk_button);
        talkIndicator = root.findViewById(R.id.talk_indicator);
        panTiltControls = new PanTiltControls(root.findViewById(R.id.pan_tilt_controls));
        zoomControls = new ZoomControls(root.findViewById(R.id.zoom_controls));
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        liveIcon = root.findViewById(R.id.live_icon);
        background = root.findViewById(R.id.background);
        cameraName = root.findViewById(R.id.camera_name);
        captureFlash = root.findViewById(R.id.capture_flash);
        // The generic findViewById casts to the field's type, so a view of another class under
        // this id throws a ClassCastException here; the same holds for videoView.
        captureButton = root.findViewById(R.id.capture_button);
        playButton = root.findViewById(R.id.play_button);
        stopButton = root.findViewById(R.id.stop_button);
        topBar = root.findViewById(R.id.top_bar);
        bottomBar = root.findViewById(R.id.bottom_bar);
        closeButton = root.findViewById(R.id.close_button);
        backButton = root.findViewById(R.id.back_button);
        videoView = root.findViewById(R.id.video_view);
    }
}
