/*
 * Robolectric tests of the zone wizard against the test server in AppRun, opened once from the
 * zones dashboard's "Add zone" menu item and once with an intent that names the zone. The first
 * test checks that a name is required, that the zone exists on the server by the cameras step, and
 * that back opens the new zone's HomeActivity. The second moves the existing camera Lobby into the
 * zone through the picker and summary, then checks the zone screen's ZONE_ID and the camera's
 * zoneId on the server.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.mobile.app.ui.zone.wizard.ZoneCamerasPresenter;
import shared.mobile.app.ui.zone.wizard.ZoneSummaryPresenter;

@RunWith(RobolectricTestRunner.class)
public class ZoneWizardTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    @Before
    public void server() {
        AppRun.startServer();
    }

    /**
     * Looks through the server's zone list for an exact name match.
     */
    private static boolean hasZone(String name) {
        for (JsonElement zone : AppRun.server.zones(100)) {
            if (zone.getAsJsonObject().get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the zones dashboard's "Add zone".
     */
    @Test
    public void newZoneNeedsANameAndIsCreated() {
        Activity dashboard = SignInTest.loginToDashboard();
        // The dashboard's add-zone menu item starts the wizard, which is taken as the next
        // activity.
        org.robolectric.Shadows.shadowOf(dashboard).clickMenuItem(R.id.menu_add_zone);
        Activity wizard = AppRun.next();
        Screens.click(wizard, "Next");
        // With the name still empty, "Next" shows the required-field error and the wizard stays on
        // the name step.
        assertEquals("This field is required.", Screens.error(wizard));
        Screens.type(wizard, R.id.wizard_step_input, "Attic");
        Screens.click(wizard, "Next");
        Screens.waitForStep(wizard, ZoneCamerasPresenter.class);
        // The zone exists on the server once the cameras step is shown, before any camera is
        // added.
        assertTrue(hasZone("Attic"));
        // Back from the cameras step opens the new zone's screen, titled with the chosen name.
        wizard.onBackPressed();
        Activity zone = AppRun.next();
        assertTrue(zone instanceof HomeActivity);
        assertEquals("Attic", zone.getTitle().toString());
    }

    /**
     * As CameraRemover opens it for a zone: the cameras step, then the picker and the summary.
     */
    @Test
    public void existingCamerasMoveIntoTheZoneAndItsScreenOpens() {
        Activity dashboard = SignInTest.loginToDashboard();
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).contains("Lobby"));
        // The zone screen opened at the end carries ZONE_ID 12, the value passed here, and Lobby
        // (1003) is moved to zone 12 on the server.
        Activity wizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 12, "Garage"));
        Screens.click(wizard, "Add existing cameras");
        Screens.click(wizard, "Lobby");
        Screens.click(wizard, "Next");
        Screens.waitForStep(wizard, ZoneSummaryPresenter.class);
        Screens.click(wizard, "Confirm");
        Activity home = AppRun.next();
        assertTrue(home instanceof HomeActivity);
        assertEquals(12, home.getIntent().getLongExtra("ZONE_ID", -1));
        assertEquals(12, AppRun.server.camera(1003).get("zoneId").getAsLong());
    }
}
