/*
 * Binds one camera row's views, found once by id in the constructor, and fills some of them from a
 * Camera and a details flag. setCamera, setShowDetails and invalidateAll each mark the binding
 * dirty and request a rebind. executeBindings then sets the name and the network status line's
 * visibility and clears the flag, which hasPendingBindings reports.
 */
package app.mobile.core.databinding;

import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

import app.events.Camera;

public class ItemCameraBinding extends HandWrittenBinding {

    public final TextView cameraName;
    public final TextView statusText;
    public final ImageView stateIcon;
    public final TextView stateText;
    public final Button recordButton;
    public final Button playButton;
    public final AnimatedImageView loadingAnimation;
    public final View loadingBackground;
    public final Button snapshotButton;
    public final Button muteButton;
    public final TextureView videoView;
    public final View flashOverlay;
    public final Button liveButton;
    public final Button settingsButton;
    public final Button retryButton;
    public final Button privacyButton;
    public final ImageView removeButton;
    public final Button timelineButton;
    public final View controlsBar;
    public final View controlsShade;
    public final TextView networkStatusText;
    public final ImageView batteryIcon;
    public final ImageView storageIcon;
    public final ImageView motionIcon;
    public final TextView ledIndicator;
    public final TextView privacyLabel;
    private Camera camera;
    private boolean showDetails;
    /**
     * True from any change until executeBindings runs; hasPendingBindings returns it.
     */
    private boolean dirty;

    public ItemCameraBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        cameraName = root.findViewById(R.id.camera_name);
        statusText = root.findViewById(R.id.status_text);
        stateIcon = root.findViewById(R.id.state_icon);
        stateText = root.findViewById(R.id.state_text);
        recordButton = root.findViewById(R.id.record_button);
        playButton = root.findViewById(R.id.play_button);
        loadingAnimation = root.findViewById(R.id.loading_animation);
        loadingBackground = root.findViewById(R.id.loading_background);
        snapshotButton = root.findViewById(R.id.snapshot_button);
        muteButton = root.findViewById(R.id.mute_button);
        videoView = root.findViewById(R.id.video_view);
        flashOverlay = root.findViewById(R.id.flash_overlay);
        // Several field names differ from their ids: liveButton is full_screen_view,
        // settingsButton is settings_view, retryButton is troubleshoot_view, privacyButton is
        // text_enable_camera, removeButton is remove_view and timelineButton is timeline_view.
        liveButton = root.findViewById(R.id.full_screen_view);
        settingsButton = root.findViewById(R.id.settings_view);
        retryButton = root.findViewById(R.id.troubleshoot_view);
        privacyButton = root.findViewById(R.id.text_enable_camera);
        removeButton = root.findViewById(R.id.remove_view);
        timelineButton = root.findViewById(R.id.timeline_view);
        controlsBar = root.findViewById(R.id.controls_bar);
        controlsShade = root.findViewById(R.id.controls_shade);
        networkStatusText = root.findViewById(R.id.network_status_text);
        batteryIcon = root.findViewById(R.id.battery_icon);
        storageIcon = root.findViewById(R.id.storage_icon);
        motionIcon = root.findViewById(R.id.motion_icon);
        ledIndicator = root.findViewById(R.id.led_indicator);
        privacyLabel = root.findViewById(R.id.privacy_label);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        dirty = true;
        // The flag is set before the rebind is requested, so hasPendingBindings reports the change
        // until it is applied.
        requestRebind();
    }

    /**
     * The status line under the name shows only with details on.
     */
    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Cleared first, so a change made while bindings run marks the binding dirty again and is
        // not lost.
        dirty = false;
        // With a null camera, the name view keeps its earlier text; only the status line's
        // visibility still updates.
        if (camera != null) {
            cameraName.setText(camera.getName());
        }
        // Without details the status line is gone, not just invisible, so it takes no space.
        networkStatusText.setVisibility(showDetails ? View.VISIBLE : View.GONE);
    }

    @Override
    public void invalidateAll() {
        // Both inputs are bound again on the next pass, even if unchanged.
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
