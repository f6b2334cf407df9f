/*
 * Drives a camera setup wizard from this screen and turns the wizard's callbacks into screen
 * changes. onCreate shows the starting step, then hands the wizard the zone and camera ids. The
 * wizard reports hotspots, pairing progress, pairing, Wi-Fi lists, the ready camera and errors
 * through the listener methods, and each of them posts its view work to the UI thread. The paired
 * flag and the current step decide what showNetworks can list and where pairing leads. Taps on a
 * hotspot, an access point or the join button send the choice back to the wizard.
 */
package com.norlenex.nubo.feature.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.AccessPointName;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Carrier;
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

import app.connection.established.ConnectionEstablishedFragment;
import app.hotspot.list.HotspotListAdapter;
import app.mobile.client.ui.wizard.connection.BaseConnectionFragment;
import app.mobile.core.data.session.StreamStateHolder;
import brabevo.wizard.BrabeVoWizardImpl;
import mobile.camera.sdk.nubocam.device.api.data.model.NetworkTarget;
import sdk.camera.impl.nubo.api.camera.rest.model.DeviceInfo;
import sdk.camera.impl.nubo.setup.progress.SetupProgressListener;
import shared.mobile.app.session.authentication.AccessTokenAuthenticationTask;

/**
 * Hosts the steps of a Nubo camera's setup over its hotspot, each under its number: 3 the
 * connection is established, 4 troubleshooting, 7 the camera's network, 8 the SIM's PIN, 9 the
 * SIM's APN. It opens on the step it is started with, while the setup looks for the camera's
 * hotspot and pairs with the camera there; the hotspot step 1 goes on to step 3 once paired. The
 * network steps put the camera on a Wi-Fi network or its SIM on an access point, then the camera
 * is added (or, with a camera id, checked) in the cloud.
 */
public class SetupActivity extends BaseTrackedActivity implements BaseConnectionFragment.StepNavigator,
        SetupProgressListener {

    public static final int STEP_HOTSPOT = 1;
    public static final int STEP_CONNECTION_ESTABLISHED = 3;
    public static final int STEP_TROUBLESHOOT = 4;
    public static final int STEP_NETWORK = 7;
    public static final int STEP_SIM_PIN = 8;
    public static final int STEP_SIM_APN = 9;

    private static final String EXTRA_STEP = "SETUP_STEP";
    private static final String EXTRA_CAMERA_ID = "CAMERA_ID";
    private static final String EXTRA_TROUBLESHOOT = "TROUBLESHOOT";
    private static final String EXTRA_ZONE_ID = "ZONE_ID";
    /**
     * The camera's carrier marked as the selected one.
     */
    private static final int CARRIER_OPTIONS = 3;

    private BrabeVoWizardImpl wizard;
    private HotspotListAdapter hotspotAdapter;
    /**
     * Set by the first pairing callback and never cleared; showNetworks lists nothing until it is
     * true.
     */
    private boolean paired;
    /**
     * The step last passed to navigateTo. It is read again on pairing, and to decide whether Wi-Fi
     * networks are requested.
     */
    private int step;
    /**
     * The Wi-Fi network whose button was tapped last; joinWifi does nothing while it is null.
     */
    private WifiNetwork selectedNetwork;

    public static Intent createIntent(Context context, int step, long cameraId) {
        return new Intent(context, SetupActivity.class).putExtra(EXTRA_STEP, step).putExtra(EXTRA_CAMERA_ID, cameraId);
    }

    /**
     * The connection step, which goes on to troubleshooting when that is what the setup is for.
     */
    public static Intent createConnectionIntent(Context context, long cameraId, boolean troubleshoot) {
        return createIntent(context, STEP_CONNECTION_ESTABLISHED, cameraId).putExtra(EXTRA_TROUBLESHOOT, troubleshoot);
    }

    /**
     * The setup of a camera in a zone from its hotspot on; with a camera id, of that camera.
     */
    public static Intent createSetupIntent(Context context, long zoneId, long cameraId, boolean troubleshoot) {
        // Only this factory puts a zone id in, so setups started by the other factories pass -1 as
        // zoneId to the wizard and to the zone lookup.
        return createIntent(context, STEP_HOTSPOT, cameraId).putExtra(EXTRA_ZONE_ID, zoneId)
                .putExtra(EXTRA_TROUBLESHOOT, troubleshoot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        hotspotAdapter = new HotspotListAdapter(new ArrayList<>(), this::selectHotspot);
        RecyclerView hotspots = findViewById(R.id.setup_hotspots);
        hotspots.setLayoutManager(new LinearLayoutManager(this));
        hotspots.setAdapter(hotspotAdapter);
        findViewById(R.id.setup_join_wifi).setOnClickListener(v -> joinWifi());
        // Runs before the wizard exists. This works because showNetworks returns early while
        // nothing is paired, and the other steps only set views. Without a step extra, the
        // connection step is shown.
        navigateTo(getIntent().getIntExtra(EXTRA_STEP, STEP_CONNECTION_ESTABLISHED));

        // Both ids reach the wizard as strings, so an absent id arrives as "-1".
        Map<String, String> values = new HashMap<>();
        values.put("zoneId", String.valueOf(getIntent().getLongExtra(EXTRA_ZONE_ID, -1L)));
        values.put("cameraId", String.valueOf(getIntent().getLongExtra(EXTRA_CAMERA_ID, -1L)));
        wizard = new BrabeVoWizardImpl(getApplicationContext(), this, new StreamStateHolder(),
                M2Application.getBaseUrl() + "/rest/v2.2/");
        showStatus(getString(R.string.setup_searching));
        wizard.setConfiguration(values);
    }

    @Override
    protected void onDestroy() {
        // The wizard is always created in onCreate, so it is not null here; a pending connect is
        // cancelled before the link is dropped.
        wizard.cancel();
        wizard.disconnect();
        super.onDestroy();
    }

    @Override
    public void navigateTo(int step) {
        this.step = step;
        TextView title = findViewById(R.id.setup_title);
        // The fragment container is shown only on the connection step and hidden on every other
        // step, including numbers without a case.
        findViewById(R.id.setup_step).setVisibility(step == STEP_CONNECTION_ESTABLISHED ? View.VISIBLE : View.GONE);
        switch (step) {
            case STEP_HOTSPOT:
                title.setText(R.string.setup_choose_hotspot);
                break;
            case STEP_CONNECTION_ESTABLISHED:
                title.setText(R.string.setup_connection_established);
                // commitNow runs the replacement at once, so each visit to this step puts a new
                // fragment in the container.
                showStep(ConnectionEstablishedFragment.newInstance(getIntent().getBooleanExtra(EXTRA_TROUBLESHOOT, false)));
                break;
            case STEP_TROUBLESHOOT:
                title.setText(R.string.setup_troubleshoot);
                break;
            case STEP_NETWORK:
                title.setText(R.string.setup_network);
                // Called again from onPairingReady, because before pairing this only empties the
                // list.
                showNetworks();
                break;
            case STEP_SIM_PIN:
                title.setText(R.string.setup_sim_pin);
                break;
            case STEP_SIM_APN:
                title.setText(R.string.setup_sim_apn);
                showNetworks();
                break;
            default:
                break;
        }
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.setup_step, fragment).commitNow();
    }

    private void showStatus(String status) {
        ((TextView) findViewById(R.id.setup_status)).setText(status);
        // Every new status hides the last error, so an error stays on screen only until the next
        // status.
        findViewById(R.id.setup_error).setVisibility(View.GONE);
    }

    private void selectHotspot(CameraHotspot hotspot) {
        wizard.selectHotspot(hotspot);
    }

    /**
     * Once paired: the access points of the SIM's carrier, and on the network step the Wi-Fi
     * networks the camera sees as well.
     */
    private void showNetworks() {
        LinearLayout networks = findViewById(R.id.setup_networks);
        networks.removeAllViews();
        if (!paired) {
            return;
        }
        // Each access point of each carrier gets its own button labelled "carrier: access point".
        // A carrier with two access points therefore gives two buttons, and tapping one connects
        // the camera to that access point.
        for (Carrier carrier : wizard.getCarriers(CARRIER_OPTIONS)) {
            for (AccessPointName apn : carrier.getDetails()) {
                addNetworkButton(carrier.getName() + ": " + apn.getName(), v -> connect(apn));
            }
        }
        if (step == STEP_NETWORK) {
            // The networks arrive later through onWifiListUpdated, which adds their buttons after
            // these. The APN step requests none.
            wizard.refreshWifiList();
        }
    }

    private void addNetworkButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        ((LinearLayout) findViewById(R.id.setup_networks)).addView(button);
    }

    /**
     * A connection still trying (say with a wrong Wi-Fi password) gives way to this one.
     */
    private void connect(NetworkTarget target) {
        showStatus(getString(R.string.setup_connecting));
        wizard.cancel();
        // The name is read at tap time, so edits made after choosing a network still count.
        String name = ((EditText) findViewById(R.id.setup_camera_name)).getText().toString();
        wizard.connect(target, name);
    }

    private void joinWifi() {
        if (selectedNetwork != null) {
            // The password typed now is set on the chosen network object itself before that object
            // goes to connect.
            selectedNetwork.setPassword(((EditText) findViewById(R.id.setup_wifi_password)).getText().toString());
            connect(selectedNetwork);
        }
    }

    @Override
    public void onHotspotsFound(List<CameraHotspot> hotspots) {
        runOnUiThread(() -> {
            hotspotAdapter.setHotspots(hotspots);
            // An empty list tells the user no hotspot was found; otherwise the user is asked to
            // choose one.
            showStatus(getString(hotspots.isEmpty() ? R.string.setup_no_hotspot : R.string.setup_choose_hotspot));
        });
    }

    @Override
    public void onProgress(float progress) {
        // Progress is taken as a fraction: 0.456 becomes 45.6, which rounds to 46.
        runOnUiThread(() -> showStatus(getString(R.string.setup_pairing, Math.round(progress * 100))));
    }

    @Override
    public void onPairingReady(DeviceInfo deviceInfo) {
        runOnUiThread(() -> {
            // A repeated pairing callback is ignored, so the screen does not move between steps
            // again.
            if (paired) {
                return;
            }
            paired = true;
            hotspotAdapter.setHotspots(new ArrayList<>());
            // Step 1 moves on to step 3. Any other step is shown again, and on steps 7 and 9 this
            // now lists the networks because paired is true.
            navigateTo(step == STEP_HOTSPOT ? STEP_CONNECTION_ESTABLISHED : step);
        });
    }

    @Override
    public void onWifiListUpdated(List<WifiNetwork> networks) {
        runOnUiThread(() -> {
            for (WifiNetwork network : networks) {
                // Tapping a network only selects it; the join button then sends it with the typed
                // password.
                addNetworkButton(network.getSsid(), v -> selectedNetwork = network);
            }
        });
    }

    @Override
    public void onCameraReady(long cameraId) {
        // Reloads the account's cameras and zones, so the camera shows in its zone.
        long zoneId = getIntent().getLongExtra(EXTRA_ZONE_ID, -1L);
        // Authentication runs first. Its callback takes the first zone list emitted, or an empty
        // list if the stream completes without one, then opens the zone for the intent's zone id
        // (-1 if none was given) and closes this screen.
        M2Application.getAuthenticationManager().authenticate(new AccessTokenAuthenticationTask(), status -> M2Application.getZoneManager()
                .observeZones().first(Collections.emptyList()).subscribe(zones -> runOnUiThread(() -> {
            WizardCameraActivity.openMatchingZone(zones, zoneId);
            finish();
        })));
    }

    @Override
    public void onError(MobileSdkError error) {
        runOnUiThread(() -> {
            TextView errorText = findViewById(R.id.setup_error);
            errorText.setText(error.getDescription());
            errorText.setVisibility(View.VISIBLE);
        });
    }
}
