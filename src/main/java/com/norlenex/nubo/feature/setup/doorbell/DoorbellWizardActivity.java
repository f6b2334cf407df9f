/*
 * Runs the doorbell setup as a chain of wizard callbacks. onCreate caches the views, builds the
 * wizard with the zone and camera ids and starts it with configure. Found hotspots fill the list,
 * and a tapped hotspot is connected. onDeviceConnected then asks for a Wi-Fi scan, whose results
 * become buttons. A chosen network goes to connectToWifi with the typed password and name, and
 * once the doorbell is ready the zones are reloaded, its zone is opened and the screen closes.
 */
package com.norlenex.nubo.feature.setup.doorbell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.WifiNetwork;
import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;
import com.norlenex.nubo.feature.setup.cloud_camera.WizardCameraActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.hotspot.list.HotspotListAdapter;
import app.mobile.core.data.session.StreamStateHolder;
import doorbell.wizard.DoorbellWizardImpl;
import doorbell.wizard.WizardListener;
import shared.mobile.app.session.authentication.AccessTokenAuthenticationTask;

/**
 * Sets up a doorbell over its hotspot: pick the hotspot, then the Wi-Fi network the doorbell is
 * to use and its password; once the cloud sees the doorbell, its zone opens. With a camera id it
 * sets up that doorbell again.
 */
public class DoorbellWizardActivity extends BaseTrackedActivity implements WizardListener {

    private static final String EXTRA_ZONE_ID = "ZONE_ID";
    private static final String EXTRA_CAMERA_ID = "CAMERA_ID";

    private DoorbellWizardImpl wizard;
    private HotspotListAdapter hotspotAdapter;
    private TextView statusText;
    private TextView errorText;
    private LinearLayout networksLayout;
    private EditText nameInput;
    private EditText passwordInput;
    /**
     * Set by tapping a network button; connectToWifi does nothing until one is chosen.
     */
    private WifiNetwork selectedNetwork;
    /**
     * Read once in onCreate, -1 when absent. It is used both in the wizard's metadata and to open
     * the zone at the end.
     */
    private long zoneId;

    public static Intent createIntent(Context context, long zoneId) {
        // Passes -1 as the camera id, which reaches the wizard as the string "-1".
        return createIntent(context, zoneId, -1L);
    }

    public static Intent createIntent(Context context, long zoneId, long cameraId) {
        return new Intent(context, DoorbellWizardActivity.class)
                .putExtra(EXTRA_ZONE_ID, zoneId)
                .putExtra(EXTRA_CAMERA_ID, cameraId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_wizard);
        // The view fields are filled before showStatus and the wizard, because both the status
        // calls and the callbacks use them.
        statusText = findViewById(R.id.doorbell_status);
        errorText = findViewById(R.id.doorbell_error);
        networksLayout = findViewById(R.id.doorbell_networks);
        nameInput = findViewById(R.id.doorbell_name);
        passwordInput = findViewById(R.id.doorbell_wifi_password);
        findViewById(R.id.doorbell_connect).setOnClickListener(v -> connectToWifi());

        hotspotAdapter = new HotspotListAdapter(new ArrayList<>(), this::connectHotspot);
        RecyclerView hotspots = findViewById(R.id.doorbell_hotspots);
        hotspots.setLayoutManager(new LinearLayoutManager(this));
        hotspots.setAdapter(hotspotAdapter);

        zoneId = getIntent().getLongExtra(EXTRA_ZONE_ID, -1L);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("zoneId", String.valueOf(zoneId));
        metadata.put("cameraId", String.valueOf(getIntent().getLongExtra(EXTRA_CAMERA_ID, -1L)));
        wizard = new DoorbellWizardImpl(getApplicationContext(), this, new StreamStateHolder(),
                M2Application.getBaseUrl() + "/rest/v2.2/");
        showStatus(R.string.doorbell_searching);
        wizard.configure(metadata);
    }

    @Override
    protected void onDestroy() {
        wizard.release();
        super.onDestroy();
    }

    private void showStatus(int message) {
        statusText.setText(message);
        // Each status hides the error shown before it, so an error stays visible only until the
        // next status.
        errorText.setVisibility(View.GONE);
    }

    private void connectHotspot(CameraHotspot hotspot) {
        showStatus(R.string.doorbell_connecting_hotspot);
        wizard.connectHotspot(hotspot);
    }

    private void selectNetwork(WifiNetwork network) {
        selectedNetwork = network;
        showStatus(R.string.doorbell_enter_password);
    }

    private void connectToWifi() {
        if (selectedNetwork == null) {
            return;
        }
        // The password is stored on the chosen network object itself, and the name is read at tap
        // time.
        selectedNetwork.setPassword(passwordInput.getText().toString());
        showStatus(R.string.doorbell_connecting_wifi);
        wizard.connectToWifi(selectedNetwork, nameInput.getText().toString());
    }

    @Override
    public void onHotspotsFound(List<CameraHotspot> hotspots) {
        runOnUiThread(() -> {
            hotspotAdapter.setHotspots(hotspots);
            showStatus(hotspots.isEmpty() ? R.string.doorbell_no_hotspot : R.string.doorbell_choose_hotspot);
        });
    }

    @Override
    public void onDeviceConnected() {
        // Does no view work, so nothing is posted to the UI thread; the scan result comes back
        // through onWifiNetworksFound.
        wizard.scanNetworks();
    }

    @Override
    public void onWifiNetworksFound(List<WifiNetwork> networks) {
        runOnUiThread(() -> {
            // Each scan result replaces the buttons from the scan before.
            networksLayout.removeAllViews();
            for (WifiNetwork network : networks) {
                Button button = new Button(this);
                button.setText(network.getSsid());
                button.setOnClickListener(v -> selectNetwork(network));
                networksLayout.addView(button);
            }
            showStatus(R.string.doorbell_choose_network);
        });
    }

    @Override
    public void onCameraReady(long cameraId) {
        // Reloads the account's cameras and zones, so the doorbell shows in its zone.
        M2Application.getAuthenticationManager().authenticate(new AccessTokenAuthenticationTask(), status -> M2Application.getZoneManager()
                .observeZones().first(Collections.emptyList()).subscribe(zones -> runOnUiThread(() -> {
            WizardCameraActivity.openMatchingZone(zones, zoneId);
            finish();
        })));
    }

    @Override
    public void onError(MobileSdkError error) {
        runOnUiThread(() -> {
            errorText.setText(error.getDescription());
            errorText.setVisibility(View.VISIBLE);
        });
    }
}
