/*
 * Sets up a cellular camera through the app's hotspot setup flow, then checks that it received the
 * carrier's APN and appears in the Garage zone. The camera is started once, and the value it
 * returns is handed to the app through HOTSPOT_DEVICE_PROPERTY. A faked Wi-Fi scan lists its
 * hotspot so the setup screen can offer it, and the doorbell test's hotspotJoined completes the
 * phone's join.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.setup.SetupActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;

import standin.NuboCamera;

@RunWith(RobolectricTestRunner.class)
public class CellularSetupTest {

    /**
     * Configured with one Wi-Fi network and a carrier; apn() later reports the APN the app sent
     * it.
     */
    private static NuboCamera camera;

    @BeforeClass
    public static void camera() {
        AppRun.startServer();
        camera = new NuboCamera("00-1A-2B-3C-4D-80", "19.3.0", "NuboTel").network("Home", "hunter22");
        System.setProperty(M2Application.HOTSPOT_DEVICE_PROPERTY, camera.start());
        // The class has no per-test setup, so this reset runs only once, before its single test.
        camera.reset();
    }

    @Test
    public void cellularCameraTakesItsCarriersApnAndShowsInItsZone() {
        Context app = RuntimeEnvironment.getApplication();
        // The single scan result is the camera's hotspot, which the setup screen then lists by
        // name.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("NUBO_1A2B3C", "02:00:00:1a:2b:3c", "[WPA2]", -40, 2412)));
        SignInTest.login("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 12, "Garage"));
        Screens.click(zoneWizard, "Add a new camera");
        Screens.click(AppRun.next(), "Nubo camera");
        Activity setup = AppRun.next();
        assertTrue(setup instanceof SetupActivity);

        Screens.click(setup, "NUBO_1A2B3C");
        // Completes the network request the app makes for the hotspot before Continue is pressed.
        DoorbellSetupTest.hotspotJoined();
        Screens.click(setup, "Continue");
        assertEquals("Choose your camera's network", ((TextView) setup.findViewById(R.id.setup_title)).getText().toString());
        Screens.type(setup, R.id.setup_camera_name, "Backyard");
        // Picking the carrier entry, labelled with carrier name and APN, finishes setup and opens
        // the zone's home screen.
        Screens.click(setup, "NuboTel: internet.nubotel");
        Activity zone = AppRun.next();
        assertTrue(zone instanceof HomeActivity);
        assertEquals(12, zone.getIntent().getLongExtra("ZONE_ID", -1));
        assertEquals("internet.nubotel", camera.apn());
        assertEquals("Garage", zone.getIntent().getStringExtra("ZONE_NAME"));
        // Polls because the new camera's row may appear after the home screen has already opened.
        AppRun.waitFor(() -> ZoneHomeTest.row(zone, "Backyard") != null);
    }
}
