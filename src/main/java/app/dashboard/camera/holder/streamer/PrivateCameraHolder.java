/*
 * Binds a row for private mode. The stream buttons are hidden, and the overlay shows the private
 * icon and text. The privacy label, privacy button and settings button are visible, and the row
 * reports itself inactive.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

import com.norlenex.nubo.R;

/**
 * A camera in private mode, which records and streams nothing until it is enabled.
 */
public class PrivateCameraHolder extends StreamerHolder {

    @Override
    public void bind(Bundle bundle) {
        // bindCameraView hides the retry button first, and hideStreamButtons then hides the stream
        // controls and loading views.
        bindCameraView(bundle.binding, bundle.camera);
        hideStreamButtons(bundle.binding);
        bundle.binding.privacyLabel.setVisibility(View.VISIBLE);
        bundle.binding.privacyButton.setVisibility(View.VISIBLE);
        bundle.binding.settingsButton.setVisibility(View.VISIBLE);
        bundle.binding.stateIcon.setImageResource(R.drawable.ic_camera_private);
        bundle.binding.stateText.setText(R.string.CameraIsPrivate);
        setStreamerVisible(bundle.binding, false);
        bundle.setActive(false);
    }
}
