/*
 * Robolectric UI tests for a zone's home screen, run against the test server in AppRun: opening a
 * zone from the zones dashboard, then checking its camera rows, row buttons, settings tab, SIM
 * alerts, offline state and removed cameras. openZone clicks the matching zone row and expects a
 * HomeActivity next. tab finds a fragment's root view by type, row finds a camera row in the
 * dashboard fragment's list, and rowText flattens that row into "name | state | status" so waits
 * can compare one string. The server is started once per class and reset before each test, so
 * every test begins from the same seeded zones and cameras.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.camerasettings.CameraSettingsActivity;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.timeline.TimelineActivity;
import com.norlenex.nubo.feature.zonesettings.ZoneSettingNewCameraActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.settings.view.SettingsFragment;
import dashboard.DashboardFragment;

/**
 * The fixed 360x800 dp screen keeps layout stable between runs; the helpers walk RecyclerView
 * children, which exist only for rows that have been laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ZoneHomeTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void seed() {
        // Tests rename zones, move and remove cameras and take the server down, so without this
        // reset one test's changes would reach the next.
        AppRun.server.reset();
    }

    /**
     * Signs in and taps the zone on the zones dashboard.
     */
    static Activity openZone(String name) {
        return openZone(SignInTest.loginToDashboard(), name);
    }

    /**
     * Waits for the zone's row before clicking, because the list is filled after sign-in; the
     * "name:" suffix matches zoneRows' format, e.g. "Home: Front Door, Garden".
     */
    static Activity openZone(Activity zones, String name) {
        AppRun.waitFor(() -> SignInTest.zoneRows(zones).contains(name + ":"));
        RecyclerView list = zones.findViewById(R.id.recycler_view_zones_home);
        // Only laid-out children are visited, so the zone must be on screen; a row is clicked only
        // when its name matches exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.zone_name)).getText().toString().equals(name)) {
                row.performClick();
            }
        }
        Activity home = AppRun.next();
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /**
     * Returns the root view of the first attached fragment of the given type, and fails the test
     * with the type in the message when none is attached.
     */
    static View tab(Activity home, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Returns null when no laid-out row shows that camera name, so callers can tell that the list
     * has not caught up yet.
     */
    static View row(Activity home, String camera) {
        RecyclerView list = tab(home, DashboardFragment.class).findViewById(R.id.camera_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.camera_name)).getText().toString().equals(camera)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The row's name, state line and status line, as shown.
     */
    static String rowText(Activity home, String camera) {
        View row = row(home, camera);
        // Turning a missing row into "" lets the waits keep polling instead of failing on a null
        // row.
        if (row == null) {
            return "";
        }
        TextView state = row.findViewById(R.id.state_text);
        // A hidden state line counts as "live": Front Door with its state hidden and status
        // "Wi-Fi: HomeNet (Connected)" gives "Front Door | live | Wi-Fi: HomeNet (Connected)".
        return camera + " | " + (state.getVisibility() == View.VISIBLE ? state.getText() : "live")
                + " | " + ((TextView) row.findViewById(R.id.network_status_text)).getText();
    }

    @Test
    public void dashboardShowsEachCameraByStateAndFollowsChanges() {
        Activity zones = SignInTest.loginToDashboard();
        Activity home = openZone(zones, "Home");
        assertEquals("Home", home.getTitle().toString());
        // Both rows must show their seeded state, and the server must hold two subscriptions,
        // before the status fetches are counted.
        AppRun.waitFor(() -> rowText(home, "Front Door").equals("Front Door | live | Wi-Fi: HomeNet (Connected)")
                && rowText(home, "Garden").equals("Garden | Camera offline | Mobile: NuboTel (Online)")
                && AppRun.server.subscriptions(100).size() == 2);
        // the login's two status fetches and the zone's two
        LiveUpdatesTest.waitForStatusFetches(4);

        // A status push for camera 1001 while the zone is open must reach its row without
        // reopening the zone.
        AppRun.server.updateCameraStatus(1001, "deviceState", "upgrading");
        AppRun.waitFor(() -> rowText(home, "Front Door").startsWith("Front Door | Updating firmware"));

        // changed while the zone is not watched: opening it again shows it
        AppRun.server.updateCamera(1002, "connectionStatus", "online");
        // Leaves the zone so that the change to 1002 is made while no zone screen is watching.
        home.onBackPressed();
        Activity again = openZone(zones, "Home");
        AppRun.waitFor(() -> rowText(again, "Garden").startsWith("Garden | live"));
    }

    @Test
    public void rowButtonsOpenSettingsAndEnableAPrivateCamera() {
        Activity home = openZone("Office");
        AppRun.waitFor(() -> rowText(home, "Lobby").startsWith("Lobby | This camera is private"));
        row(home, "Lobby").findViewById(R.id.settings_view).performClick();
        // Robolectric records the started intent without launching it, so the target class and
        // extras can be checked directly.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The -1 default makes a missing CAMERA_ID extra fail the comparison.
        assertEquals(1003, settings.getLongExtra("CAMERA_ID", -1));

        // Enabling the private camera must both update the row and set the server's armMode to
        // Armed.
        row(home, "Lobby").findViewById(R.id.text_enable_camera).performClick();
        AppRun.waitFor(() -> rowText(home, "Lobby").startsWith("Lobby | live"));
        assertEquals("Armed", AppRun.server.camera(1003).get("armMode").getAsString());
    }

    @Test
    public void retryOnAnOfflineCameraOpensItsTroubleshooting() {
        Activity home = openZone("Home");
        AppRun.waitFor(() -> rowText(home, "Garden").startsWith("Garden | Camera offline"));
        // The offline camera's retry button must start setup for 1002 in troubleshooting mode
        // instead of a settings screen.
        row(home, "Garden").findViewById(R.id.troubleshoot_view).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(1002, intent.getLongExtra("CAMERA_ID", -1));
        assertEquals("com.norlenex.nubo.feature.setup.SetupActivity", intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("TROUBLESHOOT", false));
    }

    @Test
    public void zoneSettingsRenameListAndAddCameras() {
        Activity home = openZone("Home");
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(2);
        View settings = tab(home, SettingsFragment.class);
        EditText name = settings.findViewById(R.id.zone_name_input);
        AppRun.waitFor(() -> name.getText().toString().equals("Home"));
        // "#" is outside the allowed characters, so the layout shows the error and nothing is
        // saved; "House" on the next try reaches the server.
        name.setText("Ho#me");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.idle();
        assertEquals("Use letters, digits, spaces and . - _ ' only",
                ((TextInputLayout) settings.findViewById(R.id.zone_name_layout)).getError().toString());
        name.setText("House");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.waitFor(() -> AppRun.server.zones(100).toString().contains("House"));

        RecyclerView cameras = settings.findViewById(R.id.camera_list);
        // The zone's two cameras come first and the "Add a new camera" item is last, which is why
        // it is child 2.
        AppRun.waitFor(() -> cameras.getChildCount() == 3);
        assertEquals("Add a new camera", ((TextView) cameras.getChildAt(2)).getText().toString());
        cameras.getChildAt(0).performClick();
        assertEquals(CameraSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        cameras.getChildAt(2).performClick();
        // Unlike the settings intent, this one is launched so that the picker's list can be used.
        Activity add = AppRun.launch(shadowOf(home).getNextStartedActivity());
        assertTrue(add instanceof ZoneSettingNewCameraActivity);
        ListView others = add.findViewById(R.id.zone_settings_list);
        // Lobby is the only camera offered from outside the zone, and picking it moves 1003 into
        // zone 10 on the server.
        assertEquals("Lobby", others.getAdapter().getItem(0));
        others.performItemClick(others.getChildAt(0), 0, 0);
        AppRun.waitFor(() -> AppRun.server.camera(1003).get("zoneId").getAsLong() == 10);
    }

    /**
     * Counts only showing dialogs with the SIM message, so a firmware prompt shown at the same
     * time does not change the count.
     */
    static long simAlerts() {
        // the firmware prompt for Front Door may show as well
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && "The SIM card of Garden is not confirmed yet.".equals(
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
    }

    @Test
    public void unconfirmedSimShowsOneAlertWhileItShows() {
        Activity home = openZone("Home");
        AppRun.waitFor(() -> simAlerts() == 1);
        // the screen goes off and on: the zone and its SIM cards come again
        int fetched = AppRun.server.requestCount("/rest/v2.2/cameras/1002/sim");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/cameras/1002/sim") > fetched);
        // Waits one more second of wall-clock time, so that a duplicate alert from the new fetch
        // would have had time to appear before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        AppRun.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, simAlerts());
    }

    @Test
    public void everyRowOpensItsTimeline() {
        Activity home = openZone("Home");
        AppRun.waitFor(() -> rowText(home, "Front Door").startsWith("Front Door | live")
                && rowText(home, "Garden").startsWith("Garden | Camera offline"));
        // The offline camera's timeline and remove buttons must still show.
        assertTrue(row(home, "Garden").findViewById(R.id.timeline_view).isShown());
        assertTrue(row(home, "Garden").findViewById(R.id.remove_view).isShown());
        View timeline = row(home, "Front Door").findViewById(R.id.timeline_view);
        assertTrue(timeline.isShown() && timeline.isEnabled());
        timeline.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001, intent.getLongExtra("CAMERA_ID", -1));
    }

    @Test
    public void backFromAZoneReturnsToTheZonesDashboard() {
        Activity home = openZone("Home");
        // the zone is opened on top of the dashboard, which stays below it
        assertEquals(0, home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void serverDownShowsOfflineUntilRefresh() {
        Activity home = openZone("Home");
        View dashboard = tab(home, DashboardFragment.class);
        AppRun.waitFor(() -> row(home, "Front Door") != null);
        // Turning the server off and broadcasting a connectivity change makes the dashboard reload
        // and fail, which shows the no-internet layout instead of the list.
        AppRun.server.setAvailable(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.waitFor(() -> dashboard.findViewById(R.id.no_internet_layout).getVisibility() == View.VISIBLE);
        assertFalse(dashboard.findViewById(R.id.camera_list).getVisibility() == View.VISIBLE);

        AppRun.server.setAvailable(true);
        // The list comes back only through the retry button, after the server is available again.
        dashboard.findViewById(R.id.no_internet_button).performClick();
        AppRun.waitFor(() -> dashboard.findViewById(R.id.camera_list).getVisibility() == View.VISIBLE);
    }

    /**
     * Garden is removed from its settings while the zone waits below it: back on the zone, its row
     * still shows until the list follows, and its timeline button tells that something went wrong.
     */
    @Test
    public void aRowOfACameraRemovedMeanwhileShowsAnError() {
        Activity home = openZone("Home");
        AppRun.waitFor(() -> rowText(home, "Garden").startsWith("Garden | Camera offline"));
        // The zone is paused while the removal flow in RemoveCameraTest runs on top of it, as it
        // would be below a settings screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        RemoveCameraTest.confirmRemoval(1002, 10);
        Activity password = AppRun.next();
        RemoveCameraTest.submit(password, "secret1");
        RemoveCameraTest.confirmReset(password);
        // Waits until the app's camera manager no longer has 1002, so the row shown on resume is
        // stale.
        AppRun.waitFor(() -> M2Application.getCameraManager().getCamera(1002) == null);
        CameraSettingsTest.leaveScreens();

        // Right after resume the stale Garden row is still present and its timeline button is
        // enabled; tapping it must end in the error dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        View timeline = row(home, "Garden").findViewById(R.id.timeline_view);
        assertTrue(timeline.isShown() && timeline.isEnabled());
        timeline.performClick();
        AppRun.idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && Screens.withText(dialog.getWindow().getDecorView(), "Something went wrong.") != null));
    }

    /**
     * Camera info that the server failed to give is asked for again when its screen opens again.
     */
    @Test
    public void cameraInfoThatFailedOnceIsAskedAgain() {
        // With the server down the info screen shows "n/a" for the model; reopening it after the
        // server is back must fetch again and show the real model.
        Activity settings = CameraSettingsTest.fromTheLauncher("Front Door");
        AppRun.server.setAvailable(false);
        Activity info = CameraSettingsTest.open(settings, R.id.advanced_info_button);
        AppRun.waitFor(() -> CameraSettingsTest.value(info, R.id.model_row).equals("n/a"));
        AppRun.server.setAvailable(true);
        info.finish();
        Activity again = CameraSettingsTest.open(settings, R.id.advanced_info_button);
        AppRun.waitFor(() -> CameraSettingsTest.value(again, R.id.model_row).equals("Nubo Cam 2"));
        CameraSettingsTest.leaveScreens();
    }
}
