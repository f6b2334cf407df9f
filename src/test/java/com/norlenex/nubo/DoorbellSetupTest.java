/*
 * Sets up a doorbell through its own wizard: the phone joins the doorbell's hotspot, the doorbell
 * is then told which Wi-Fi network to join, and the result is checked on the doorbell and on the
 * zone's home screen. The doorbell is started once with its credentials, the test server's REST
 * base and two known networks, and it is reset together with the server before each test. A faked
 * scan lists the doorbell's hotspot and a home network. hotspotJoined answers the network request
 * the app makes through ConnectivityManager, and CellularSetupTest reuses it.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.setup.doorbell.DoorbellWizardActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;

import standin.Doorbell;

@RunWith(RobolectricTestRunner.class)
public class DoorbellSetupTest {

    private static Doorbell doorbell;

    @BeforeClass
    public static void doorbell() {
        AppRun.startServer();
        // The cloud URL given to the doorbell is the test server's REST base, and each network()
        // call adds a network name with the password it accepts.
        doorbell = new Doorbell("00-1A-2B-3C-4D-70", "admin", "ding-dong",
                System.getProperty(M2Application.SERVER_PROPERTY) + "/rest/v2.2/")
                .network("Home", "hunter22").network("Guest", "welcome");
        // The value start() returns is what the app reads from HOTSPOT_DEVICE_PROPERTY to reach
        // the doorbell.
        System.setProperty(M2Application.HOTSPOT_DEVICE_PROPERTY, doorbell.start());
    }

    @Before
    public void server() {
        AppRun.startServer();
        doorbell.reset();
    }

    private static Activity doorbellWizard() {
        Context app = RuntimeEnvironment.getApplication();
        // The scan lists both the doorbell's hotspot and a home network, so the wizard has an
        // entry to pick at each of its two network steps.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Doorbell-4D70", "02:00:00:00:4d:70", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:01", "[WPA2]", -50, 2437)));
        SignInTest.login("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 12, "Garage"));
        Screens.click(zoneWizard, "Add a new camera");
        Activity cameraWizard = AppRun.next();
        Screens.click(cameraWizard, "Nubo doorbell");
        Activity wizard = AppRun.next();
        assertTrue(wizard instanceof DoorbellWizardActivity);
        return wizard;
    }

    /**
     * The phone joins the hotspot it asked for.
     */
    static void hotspotJoined() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the app has registered at least one network callback, which is how it asks
        // to join the hotspot.
        AppRun.waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // Walks a copy so that a callback that unregisters itself inside onAvailable does not
        // change the list being walked; every registered callback is told a network is available.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(70));
        }
    }

    /**
     * From the zone wizard through the doorbell's hotspot to its Wi-Fi step, where Front door asks
     * to join the network with the password.
     */
    private static Activity joinWifi(String network, String password) {
        Activity wizard = doorbellWizard();
        Screens.click(wizard, "Doorbell-4D70");
        hotspotJoined();
        Screens.click(wizard, network);
        Screens.type(wizard, R.id.doorbell_name, "Front door");
        Screens.type(wizard, R.id.doorbell_wifi_password, password);
        Screens.click(wizard, "Join Wi-Fi");
        return wizard;
    }

    private static String error(Activity wizard) {
        TextView error = wizard.findViewById(R.id.doorbell_error);
        // Gives an empty string while the error view is hidden, so callers can poll on isEmpty().
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void doorbellJoinsTheChosenWifiAndShowsInItsZone() {
        // The first password is wrong for Home, so the wizard must show the connect error before
        // the retry below.
        Activity wizard = joinWifi("Home", "hunter2");
        AppRun.waitFor(() -> !error(wizard).isEmpty());
        assertEquals("Failed to connect Doorbell to WiFi", error(wizard));

        // Only the password is typed again; the name entered earlier stays, and the second Join
        // Wi-Fi goes through to the zone screen.
        Screens.type(wizard, R.id.doorbell_wifi_password, "hunter22");
        Screens.click(wizard, "Join Wi-Fi");
        Activity zone = AppRun.next();
        assertTrue(zone instanceof HomeActivity);
        assertEquals(12, zone.getIntent().getLongExtra("ZONE_ID", -1));
        // The doorbell records the network it joined.
        assertEquals("Home", doorbell.joined());
        assertEquals("Garage", zone.getIntent().getStringExtra("ZONE_NAME"));
        AppRun.waitFor(() -> ZoneHomeTest.row(zone, "Front door") != null);
    }

    /**
     * A doorbell that is on Home already refuses Guest's wrong password: the refusal is the error,
     * not the network it is still on.
     */
    @Test
    public void refusedNetworkIsAnErrorThoughTheDoorbellIsOnAnother() {
        doorbell.setJoined("Home");
        Activity wizard = joinWifi("Guest", "welcome2");
        AppRun.waitFor(() -> !error(wizard).isEmpty());
        assertEquals("Failed to connect Doorbell to WiFi", error(wizard));
    }
}
