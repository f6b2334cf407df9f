/*
 * Binds a row during a firmware update. There is no stream and no retry or privacy controls,
 * settings stay reachable, and the overlay shows the updating icon and text.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

import com.norlenex.nubo.R;

/**
 * A camera that is updating its firmware.
 */
public class UpdatingCameraHolder extends StreamerHolder {

    @Override
    public void bind(Bundle bundle) {
        bindCameraInfo(bundle.binding, bundle.camera);
        hideStreamButtons(bundle.binding);
        // Hides the retry button that bindCameraInfo just showed, so this line must stay after
        // that call.
        bundle.binding.retryButton.setVisibility(View.GONE);
        bundle.binding.privacyLabel.setVisibility(View.GONE);
        bundle.binding.privacyButton.setVisibility(View.GONE);
        bundle.binding.settingsButton.setVisibility(View.VISIBLE);
        bundle.binding.stateIcon.setImageResource(R.drawable.ic_camera_updating);
        bundle.binding.stateText.setText(R.string.UpdatingFirmware);
        setStreamerVisible(bundle.binding, false);
        bundle.setActive(false);
    }
}
