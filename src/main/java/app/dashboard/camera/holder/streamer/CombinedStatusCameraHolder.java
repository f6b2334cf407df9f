/*
 * Binds a camera row with no video and most controls hidden, leaving the camera info, a remove
 * button and the network status text. bind hides or clears the other views, marks the streamer
 * hidden and the bundle inactive, and subscribes to the camera's wifi and mobile status streams
 * together. The subscription goes into the bundle's disposables, so it shares the row holder's
 * set.
 */
package app.dashboard.camera.holder.streamer;

import android.view.View;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;

import app.events.MobileStatus;
import app.main.core.camera.events.state.MobileStatusState;
import app.main.core.camera.events.state.WifiConnectionState;

import app.log.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CombinedStatusCameraHolder extends StreamerHolder {
    /**
     * Runs on the main thread for each combined pair; each state that is neither Unsupported nor
     * Unknown is written to the status text, wifi first and mobile after, so when both are known
     * the mobile call runs last; the returned value only exists because combineLatest must emit
     * something.
     */
    private Boolean combineStatus(final Bundle b, WifiStatus wifiStatus, MobileStatus mobileStatus) throws Exception {
        Logger.error("StreamlessCameraHolder", wifiStatus + "===" + mobileStatus);
        if (wifiStatus.getState() != WifiConnectionState.Unsupported && wifiStatus.getState() != WifiConnectionState.Unknown) {
            showWifiStatus(b.binding.networkStatusText, wifiStatus);
        }
        if (mobileStatus.getState() != MobileStatusState.Unsupported && mobileStatus.getState() != MobileStatusState.Unknown) {
            showMobileStatus(b.binding.networkStatusText, mobileStatus);
        }
        return true;
    }

    @Override
    public void bind(Bundle bundle) {

        bindCameraInfo(bundle.binding, bundle.camera);
        bundle.binding.loadingBackground.setVisibility(View.INVISIBLE);
        bundle.binding.loadingAnimation.setVisibility(View.INVISIBLE);
        bundle.binding.videoView.setVisibility(View.INVISIBLE);
        bundle.binding.playButton.setVisibility(View.INVISIBLE);
        bundle.binding.liveButton.setVisibility(View.GONE);
        bundle.binding.snapshotButton.setVisibility(View.INVISIBLE);
        bundle.binding.muteButton.setVisibility(View.INVISIBLE);
        bundle.binding.settingsButton.setVisibility(View.INVISIBLE);
        bundle.binding.batteryIcon.setVisibility(View.INVISIBLE);
        bundle.binding.storageIcon.setVisibility(View.INVISIBLE);
        bundle.binding.motionIcon.setVisibility(View.INVISIBLE);
        bundle.binding.recordButton.setVisibility(View.INVISIBLE);
        // Removes the LED drawable from all four sides of the label.
        bundle.binding.ledIndicator.setCompoundDrawables(null, null, null, null);
        bundle.binding.removeButton.setImageResource(R.drawable.sub_cross);
        bundle.binding.removeButton.setVisibility(View.VISIBLE);

        // combineLatest emits only after both streams have produced a value, then again whenever
        // either one changes, pairing the newest value of each; subscribe() with no handlers
        // ignores what is emitted.
        bundle.disposables.add(Observable.combineLatest(M2Application.getDataComponent().getStatusRepository().observeWifiStatus(bundle.camera.getId()).observeOn(AndroidSchedulers.mainThread()),
                M2Application.getDataComponent().getStatusRepository().observeMobileStatus(bundle.camera.getId()).observeOn(AndroidSchedulers.mainThread()),
                (wifiStatus, mobileStatus) -> combineStatus(bundle, wifiStatus, mobileStatus)).subscribe());
        bundle.binding.privacyLabel.setVisibility(View.GONE);
        bundle.binding.privacyButton.setVisibility(View.GONE);
        setStreamerVisible(bundle.binding, false);
        bundle.setActive(false);
    }
}
