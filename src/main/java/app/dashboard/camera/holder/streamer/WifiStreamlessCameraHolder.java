/*
 * Binds a camera row with live and record buttons and a visible video view, and shows the network
 * status that matches the camera's current link. bind sets the views, picks the LED drawable from
 * isLedOn and opens three main-thread subscriptions. Camera updates set networkType, and the wifi
 * and mobile status streams each write to the status text only when networkType names their own
 * link. All three subscriptions go into the bundle's disposables.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;

import app.events.Camera;
import app.events.MobileStatus;
import app.main.core.camera.events.state.MobileStatusState;
import app.main.core.camera.events.state.WifiConnectionState;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class WifiStreamlessCameraHolder extends StreamerHolder {

    private static final String WIFI_TYPE = "Wifi";
    private static final String MOBILE_TYPE = "Mobile";
    /**
     * Starts empty, so every status update is ignored until a camera update reports a network; all
     * three subscriptions use it, and all of them run on the main thread.
     */
    private String networkType = "";


    /**
     * With no network the type is cleared; otherwise wifi is chosen, and any other connected
     * camera counts as mobile.
     */
    private void updateNetworkType(Camera camera) throws Exception {
        if (!camera.hasNetwork()) {
            networkType = "";
        } else {
            if (camera.isOnWifi()) {
                networkType = WIFI_TYPE;
            } else {
                networkType = MOBILE_TYPE;
            }
        }
    }

    private void handleWifiStatus(final Bundle b, WifiStatus status) throws Exception {
        // Unsupported and Unknown states are dropped, and a status that arrives while networkType
        // does not match is not stored, so it only appears on its stream's next update.
        if (status.getState() == WifiConnectionState.Unsupported || status.getState() == WifiConnectionState.Unknown) {
            return;
        }
        if (networkType.equals(WIFI_TYPE)) {
            showWifiStatus(b.binding.networkStatusText, status);
        }
    }

    /**
     * Same filtering as the wifi handler, but it shows the status only when networkType is Mobile.
     */
    private void handleMobileStatus(final Bundle b, MobileStatus status) throws Exception {
        if (status.getState() == MobileStatusState.Unsupported || status.getState() == MobileStatusState.Unknown) {
            return;
        }
        if (networkType.equals(MOBILE_TYPE)) {
            showMobileStatus(b.binding.networkStatusText, status);
        }
    }

    @Override
    public void bind(Bundle bundle) {

        bindCameraView(bundle.binding, bundle.camera);
        bundle.binding.batteryIcon.setVisibility(View.GONE);
        bundle.binding.storageIcon.setVisibility(View.GONE);
        bundle.binding.motionIcon.setVisibility(View.GONE);
        bundle.binding.loadingBackground.setVisibility(View.GONE);
        bundle.binding.loadingAnimation.setVisibility(View.GONE);
        bundle.binding.removeButton.setVisibility(View.GONE);
        bundle.binding.settingsButton.setVisibility(View.GONE);
        bundle.binding.playButton.setVisibility(View.GONE);
        bundle.binding.liveButton.setVisibility(View.VISIBLE);
        bundle.binding.recordButton.setVisibility(View.VISIBLE);
        bundle.binding.loadingAnimation.stopAnimating();
        bundle.binding.snapshotButton.setVisibility(View.INVISIBLE);
        bundle.binding.muteButton.setVisibility(View.INVISIBLE);
        bundle.binding.videoView.setVisibility(View.VISIBLE);
        if (bundle.camera.isLedOn()) {
            bundle.binding.ledIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.led_dashboard_red, 0, 0, 0);
        } else {
            bundle.binding.ledIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.led_dashboard_gray, 0, 0, 0);
        }
        // Keeps networkType in step with the camera so that the status handlers below choose the
        // matching link.
        bundle.disposables.add(M2Application.getDataComponent().getCameraRepository()
                .observeCamera(bundle.camera.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(camera -> updateNetworkType(camera)));
        bundle.disposables.add(M2Application.getDataComponent().getStatusRepository().observeWifiStatus(bundle.camera.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> handleWifiStatus(bundle, status)));
        bundle.disposables.add(M2Application.getDataComponent().getStatusRepository().observeMobileStatus(bundle.camera.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> handleMobileStatus(bundle, status)));
        bundle.binding.privacyLabel.setVisibility(View.GONE);
        bundle.binding.privacyButton.setVisibility(View.GONE);

        // Unlike the combined-status holder, this row marks the streamer visible but still leaves
        // the bundle inactive.
        setStreamerVisible(bundle.binding, true);

        bundle.setActive(false);
    }
}
