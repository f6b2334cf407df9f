/*
 * Shows read-only technical details for one camera. Model and firmware come from the camera info
 * repository, the MAC address from the cached Camera, the IP address from the connection details,
 * and username and password from the connection credentials. Each remote value comes from its own
 * Rx request started in onCreate and delivered on the main thread into a binding row; on error,
 * the request only writes a log line. Blank model, firmware, MAC and IP values are shown as "n/a".
 * The credential rows are shown or hidden by setDetailsVisible, which the IP row's tap handler and
 * onPause call.
 */
package com.norlenex.nubo.feature.camerasettings.advanced;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.core.base.data.entity.ConnectionCredentials;
import app.core.base.data.entity.ConnectionDetails;
import app.events.Camera;
import app.events.CameraInfo;
import app.api.camera.CameraService;
import app.mobile.core.data.manager.contract.CameraInfoRepository;
import app.core.base.databinding.ActivityAdvancedCameraInfoBinding;
import app.log.Logger;
import app.device.ColorResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class AdvancedCameraInfoActivity extends BaseTrackedActivity {
    private static final String TAG = "AdvancedCameraInfoActiv";

    private static final long TIMEOUT_MS = 8 * 1000;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private ActivityAdvancedCameraInfoBinding binding;
    private CameraService connectionService;
    private Handler handler;

    /**
     * Counts taps on the IP row for this activity instance. Nothing resets it, so once the count
     * passes eight, further taps change nothing.
     */
    private int tapCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_advanced_camera_info);

        if (getIntent() == null) {
            finish();
            return;
        }

        // An id missing from the intent reads as -1. The screen closes whenever the camera store
        // returns null for the id, so none of the requests below runs without a camera.
        final long cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
        final Camera camera = M2Application.getCameraStore().getCamera(cameraId);

        if (camera == null) {
            finish();
            return;
        }

        connectionService = M2Application.getServices().getCameraService();
        handler = new Handler();

        bindClicks();
        loadCameraInfo(camera);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Credentials are hidden whenever the screen leaves the foreground.
        setDetailsVisible(false);
    }

    /**
     * The loads start only in onCreate, so they are cancelled only when the screen goes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes the pending loads, so a result that arrives late never writes to the
        // binding of a destroyed screen.
        disposables.clear();
    }

    private void loadCameraInfo(final Camera camera) {
        final long cameraId = camera.getId();
        // Resolved once and passed to every show method, so all rows use the same colour.
        final int textColor = ColorResolver.getColor(R.color.dark);

        final CameraInfoRepository cameraInfoRepository = M2Application
                .getRepositories()
                .getCameraInfoRepository();

        // A failure is only logged, so the model and firmware rows keep whatever the layout gave
        // them.
        disposables.add(cameraInfoRepository.getCameraInfo(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        deviceInfo -> showDeviceInfo(textColor, deviceInfo),
                        error -> Logger.error(TAG, "getCameraInfo()::Failed: " + error.getMessage())
                ));

        String macAddress = camera.getMacAddress();
        // For example, "" or "00-00-00-00-00-00" is shown as "n/a"; any other string is shown
        // unchanged.
        if (TextUtils.isEmpty(macAddress) || macAddress.equals("00-00-00-00-00-00")) {
            macAddress = "n/a";
        }

        binding.macAddressRow.setValue(macAddress, textColor);

        disposables.add(connectionService
                .getConnectionDetails(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        cameraDetails -> showConnectionDetails(textColor, cameraDetails),
                        error -> Logger.error(TAG, "getConnectionDetails()::Failed: " + error.getMessage())
                ));

        // The tap listener is set whether or not the IP request succeeds, so taps are counted even
        // when no address loads.
        binding.ipAddressRow.setOnClickListener(this::onInfoTapped);

        disposables.add(connectionService
                .getConnectionCredentials(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        cameraCredentials -> showCredentials(textColor, cameraCredentials),
                        error -> Logger.error(TAG, "getConnectionCredentials()::Failed: " + error.getMessage())
                ));
    }

    private void showDeviceInfo(final int textColor, final CameraInfo deviceInfo) {
        String model = deviceInfo.model;
        if (TextUtils.isEmpty(model)) {
            model = "n/a";
        }

        binding.modelRow.setValue(model, textColor);

        String firmware = deviceInfo.firmware;
        if (TextUtils.isEmpty(firmware)) {
            firmware = "n/a";
        }

        binding.firmwareRow.setValue(firmware, textColor);
    }

    private void showConnectionDetails(final int textColor, final ConnectionDetails details) {
        String ip = details.getIpAddress();
        if (TextUtils.isEmpty(ip)) {
            ip = "n/a";
        }

        binding.ipAddressRow.setValue(ip, textColor);
    }

    private void showCredentials(final int textColor, final ConnectionCredentials credentials) {
        // Unlike the other rows, these values get no "n/a" fallback, so an empty value is shown as
        // empty.
        binding.usernameRow.setValue(credentials.getUsername(), textColor);
        binding.passwordRow.setValue(credentials.getPassword(), textColor);
    }

    private void setDetailsVisible(final boolean visible) {
        // GONE rather than INVISIBLE, so hidden rows take no space in the layout.
        final int visibility = visible ? View.VISIBLE : View.GONE;
        binding.usernameDivider.setVisibility(visibility);
        binding.usernameRow.setVisibility(visibility);
        binding.passwordDivider.setVisibility(visibility);
        binding.passwordRow.setVisibility(visibility);
    }

    private void bindClicks() {
        binding.backButton.setOnClickListener(this::onBackClicked);
    }

    // The credentials are revealed on the eighth tap on the IP address row.
    private void onInfoTapped(final View view) {
        tapCount += 1;

        if (tapCount == 8) {
            setDetailsVisible(true);
        }
    }

    private void onBackClicked(final View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so this exit animation replaces the default
        // transition.
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
    }

    public static Intent createIntent(final Context context, final long cameraId) {
        final Intent intent = new Intent(context, AdvancedCameraInfoActivity.class);
        intent.putExtra("CAMERA_ID", cameraId);
        return intent;
    }
}
