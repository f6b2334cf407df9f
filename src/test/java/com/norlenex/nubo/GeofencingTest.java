/*
 * Robolectric tests of geofencing: the zone geofencing screen, the geofencing rows of camera
 * settings, and the transition service, all run against a local server started once per class.
 * Before each test the area and mode databases are emptied, location permissions are granted and
 * the dashboard is reached logged in. Each test then works through the app's GeofenceManager and
 * the client returned by LocationServices. That client's getRegistered, deliverTransition(s) and
 * locationOff calls let a test read and drive registrations. Server-side arm modes are read back
 * through AppRun.server.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.geofence.area.RegisteredAreaDatabase;
import com.norlenex.nubo.data.geofence.mode.CameraAreaModeDatabase;
import com.norlenex.nubo.feature.geofencing.service.GeofenceTransitionsIntentService;
import com.norlenex.nubo.feature.geofencing.ui.GeofencingActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.camera.manager.geofence.GeofenceManager;
import app.events.Camera;
import core.mobile.app.ui.geofence.event.AreaModeChangedEvent;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /**
     * Both fields are assigned anew in signIn before every test.
     */
    private GeofenceManager manager;
    private GeofencingClient geofencing;

    @BeforeClass
    public static void server() {
        // The server is shared by every test in the class, so the tests rely on its seeded zones
        // and cameras rather than on a fresh one.
        AppRun.startServer();
    }

    /**
     * A fresh install: the area databases outlive the test's application, so they are emptied.
     */
    @Before
    public void signIn() {
        // The tables are cleared on an io thread because Room refuses clearAllTables on the main
        // thread. blockingAwait keeps the test from starting before both are empty.
        Completable.fromAction(() -> {
            RegisteredAreaDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
            CameraAreaModeDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
        }).subscribeOn(Schedulers.io()).blockingAwait();
        // Fine and background location are granted before login, so the geofencing code finds them
        // held from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Activity dashboard = SignInTest.loginToDashboard();
        // Waiting for the Lobby row ensures the zones are loaded before tests refer to zone ids
        // such as 10, 11 and 12.
        AppRun.waitFor(() -> SignInTest.zoneRows(dashboard).contains("Lobby"));
        manager = M2Application.getGeofenceManager();
        geofencing = LocationServices.getGeofencingClient(RuntimeEnvironment.getApplication());
    }

    /**
     * The cast is needed because editArea looks up the map through the support fragment manager.
     */
    private static FragmentActivity open(long zoneId, long cameraId) {
        return (FragmentActivity) AppRun.launch(GeofencingActivity.createIntent(RuntimeEnvironment.getApplication(), zoneId, cameraId));
    }

    /**
     * A view missing from the current layout yields "" instead of throwing, so waitFor can poll
     * before the screen has inflated it.
     */
    private static String text(Activity screen, int id) {
        return screen.findViewById(id) == null ? "" : ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A missing view counts as unchecked for the same reason.
     */
    private static boolean checked(Activity screen, int id) {
        return screen.findViewById(id) != null && ((RadioButton) screen.findViewById(id)).isChecked();
    }

    /**
     * The area button opens the map, which starts with the radius shown; the map is moved to the
     * centre (unless null) and the radius set; saving closes the map and renews the settings.
     */
    private static void editArea(FragmentActivity screen, int shownRadius, LatLng centre, int radius) {
        screen.findViewById(R.id.area_button).performClick();
        // The label proves the editor is open with the expected radius, for example "Radius: 300
        // m" for a new area.
        AppRun.waitFor(() -> text(screen, R.id.radius_text).equals("Radius: " + shownRadius + " m"));
        if (centre != null) {
            ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_area))
                    .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLng(centre)));
        }
        ((SeekBar) screen.findViewById(R.id.radius_bar)).setProgress(radius - 100);
        // Idling lets the bar's listener and the queued map move run before save reads the
        // editor's values.
        AppRun.idle();
        screen.findViewById(R.id.save_area_button).performClick();
        // The editor hides once the save has finished, so callers can read the stored area right
        // after.
        AppRun.waitFor(() -> !screen.findViewById(R.id.area_editor).isShown());
    }

    private Geofence registered(String requestId, float radius) {
        Map<String, Geofence> all = geofencing.getRegistered();
        // A geofence is returned only when it is the sole registration, has this id and has
        // exactly this radius (a float compared with ==). In any other case the result is null, so
        // a caller's getLatitude fails at once.
        return all.size() == 1 && all.containsKey(requestId) && all.get(requestId).getRadius() == radius ? all.get(requestId) : null;
    }

    @Test
    public void zoneAreaIsSetChangedAndRemoved() {
        // Zone 11 has no area yet, so the screen asks for one.
        FragmentActivity screen = open(11, 1003);
        AppRun.waitFor(() -> text(screen, R.id.label).equals("Set area for this zone"));
        // A new area starts at 300 m. It is centred and saved at 400 m.
        editArea(screen, 300, new LatLng(51.9244, 4.4777), 400);
        AppRun.waitFor(() -> screen.findViewById(R.id.settings_button_switch).isShown());
        // The request id comes from the stored area so that the registration can be matched
        // against it.
        String requestId = manager.getGeofenceArea(11).blockingGet().getRequestId();
        assertEquals(51.9244, registered(requestId, 400).getLatitude(), 1e-9);
        assertEquals(4.4777, manager.getGeofenceArea(11).blockingGet().getLongitude(), 1e-9);

        // Opening the settings shows the modify label and hides the map placeholder.
        screen.findViewById(R.id.settings_button_switch).performClick();
        AppRun.waitFor(() -> text(screen, R.id.label).equals("Modify area")
                && !screen.findViewById(R.id.map_placeholder).isShown());
        // With a null centre the map is not moved. The editor reopens at the 400 m just saved, and
        // the latitude stays 51.9244 after the change to 800.
        editArea(screen, 400, null, 800);
        AppRun.waitFor(() -> text(screen, R.id.label).equals("Modify area"));
        assertEquals(51.9244, registered(requestId, 800).getLatitude(), 1e-9);
        assertEquals(800, manager.getGeofenceArea(11).blockingGet().getRadius(), 0);

        // Removal is confirmed through the dialog's positive button.
        screen.findViewById(R.id.remove_area_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> geofencing.getRegistered().isEmpty() && text(screen, R.id.label).equals("Set area for this zone"));
        // Once the area is gone, the stored-area lookup errors with an IOException within five
        // seconds.
        manager.getGeofenceArea(11).test().awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);
    }

    @Test
    public void cameraModesAreStoredAndShownAgain() {
        // The area is registered through the manager before the screen opens, so the settings
        // switch is shown at once.
        manager.registerArea(10, new LatLng(52.3702, 4.8952), 300).blockingGet();
        FragmentActivity screen = open(10, 1002);
        AppRun.waitFor(() -> screen.findViewById(R.id.settings_button_switch).isShown());
        screen.findViewById(R.id.settings_button_switch).performClick();
        // A camera with no stored modes starts with "nothing" selected for both home and away.
        AppRun.waitFor(() -> checked(screen, R.id.radio_home_nothing) && checked(screen, R.id.radio_away_nothing));
        screen.findViewById(R.id.radio_home_disarmed).performClick();
        // Each radio press is stored straight away; the manager is polled until it reads back the
        // new mode.
        AppRun.waitFor(() -> manager.getHomeMode(1002).blockingGet() == Camera.ArmMode.Disarmed);
        screen.findViewById(R.id.radio_away_silent).performClick();
        AppRun.waitFor(() -> manager.getAwayMode(1002).blockingGet() == Camera.ArmMode.Silent);

        // A second screen for the same zone and camera must rebuild both choices and the switch
        // from storage.
        FragmentActivity again = open(10, 1002);
        AppRun.waitFor(() -> checked(again, R.id.radio_home_disarmed) && checked(again, R.id.radio_away_silent)
                && ((SwitchCompat) again.findViewById(R.id.settings_button_switch)).isChecked());
        // Camera 1001 was never set in this test, so Private is the home mode reported when none
        // is stored.
        assertEquals(Camera.ArmMode.Private, manager.getHomeMode(1001).blockingGet());
    }

    /**
     * Subscriber that gathers every AreaModeChangedEvent posted on the default bus. Additions are
     * locked because they may come from a thread other than the test's.
     */
    public static class Events {
        final List<AreaModeChangedEvent> posted = new ArrayList<>();

        @Subscribe
        public void onAreaModeChanged(AreaModeChangedEvent event) {
            synchronized (posted) {
                posted.add(event);
            }
        }
    }

    /**
     * Front Door: away Silent, home Disarmed, notified; Garden: away Armed, home left as it is;
     * Lobby's zone has no area.
     */
    @Test
    public void leavingAndEnteringSetTheZonesCameras() {
        String requestId = manager.registerArea(10, new LatLng(52.3702, 4.8952), 300).blockingGet();
        // concatArray subscribes the completables one after another, so each setting is stored
        // before the next and all are done before the transitions.
        Completable.concatArray(manager.setGeofencingEnabled(1001, true), manager.setAwayMode(1001, Camera.ArmMode.Silent),
                manager.setHomeMode(1001, Camera.ArmMode.Disarmed), manager.setNotificationsEnabled(1001, true),
                manager.setGeofencingEnabled(1002, true), manager.setAwayMode(1002, Camera.ArmMode.Armed)).blockingAwait();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // runService runs the service the transition started. The wait expects a single event
            // for the exit even though two cameras change.
            geofencing.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, requestId);
            AppRun.runService();
            AppRun.waitFor(() -> armMode(1001).equals("Silent") && armMode(1002).equals("Armed") && events.posted.size() == 1);

            geofencing.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, requestId);
            AppRun.runService();
            // On entering, Front Door takes its home mode Disarmed.
            AppRun.waitFor(() -> armMode(1001).equals("Disarmed") && events.posted.size() == 2);
            // Garden has no home mode set, so it keeps Armed.
            assertEquals("Armed", armMode(1002));
            // Lobby's camera is in zone 11, which has no area, so it stays Private.
            assertEquals("Private", armMode(1003));
        } finally {
            // Unregistering in finally keeps a failed test from leaving its subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(events);
        }
    }

    private static String armMode(long cameraId) {
        // The arm mode is read from the server's camera record, not from the app, so the checks
        // prove the change reached the server.
        return AppRun.server.camera(cameraId).get("armMode").getAsString();
    }

    @Test
    public void storedAreasAreRegisteredAgainWhenGeofencingWasLost() {
        String requestId = manager.registerArea(12, new LatLng(52.0, 5.0), 500).blockingGet();
        // Turning location off drops every registration, which the next line confirms.
        geofencing.locationOff();
        assertTrue(geofencing.getRegistered().isEmpty());
        AppRun.runService();
        // The service registers the stored area again under the same id and with its 500 m radius.
        AppRun.waitFor(() -> registered(requestId, 500) != null);
    }

    /**
     * Camera settings' geofencing row shows the camera's state, its notifications switch is stored,
     * a toggle that cannot be stored, the camera's geofencing having gone meanwhile (as when it
     * moves to a zone without an area), shows the stored state again, and the row opens the
     * geofencing screen.
     */
    @Test
    public void cameraSettingsRowShowsGeofencingAndOpensItsScreen() {
        manager.registerArea(10, new LatLng(52.3702, 4.8952), 300).blockingGet();
        manager.setGeofencingEnabled(1001, true).blockingAwait();
        Activity settings = CameraSettingsTest.settings(1001, 10);
        AppRun.waitFor(() -> CameraSettingsTest.value(settings, R.id.geofencing_button).equals("On"));
        CompoundButton toggle = CameraSettingsTest.rowSwitch(settings, R.id.geofencing_notifications_switch);
        toggle.performClick();
        AppRun.waitFor(() -> manager.isNotificationsEnabled(1001).blockingGet());
        // The camera's mode row is deleted underneath the open screen, so the next toggle has
        // nothing to store into.
        Completable.fromAction(() -> CameraAreaModeDatabase.getInstance(RuntimeEnvironment.getApplication()).dao()
                .deleteByCameraId(1001)).subscribeOn(Schedulers.io()).blockingAwait();
        // The screen has not noticed the deletion: the switch is still shown and enabled.
        assertTrue(toggle.isShown() && toggle.isEnabled());
        toggle.performClick();
        // The failed store makes the row fall back to the stored state, which is now Off.
        AppRun.waitFor(() -> CameraSettingsTest.value(settings, R.id.geofencing_button).equals("Off"));
        assertTrue(CameraSettingsTest.open(settings, R.id.geofencing_button) instanceof GeofencingActivity);
        // Closing the screens keeps them from reaching the next test.
        CameraSettingsTest.leaveScreens();
    }

    /**
     * Leaving two areas at once, one of which is no longer stored: the other's camera is set, and
     * before the service stops.
     */
    @Test
    public void aTransitionSetsTheCamerasOfEachAreaLoadedBeforeTheServiceStops() {
        String requestId = manager.registerArea(10, new LatLng(52.3702, 4.8952), 300).blockingGet();
        Completable.concatArray(manager.setGeofencingEnabled(1001, true), manager.setAwayMode(1001, Camera.ArmMode.Silent))
                .blockingAwait();
        // Two ids arrive in one transition. "removed-area" was never registered, so only zone 10's
        // area can be loaded.
        geofencing.deliverTransitions(Geofence.GEOFENCE_TRANSITION_EXIT, requestId, "removed-area");
        // A one-element array lets the lambda hand out the started intent.
        Intent[] started = new Intent[1];
        AppRun.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The service is created and started by hand with start id 1, so its stop can be watched.
        ShadowService service = shadowOf(Robolectric.buildService(GeofenceTransitionsIntentService.class, started[0])
                .create().startCommand(0, 1).get());
        // The assertion after this wait checks that the arm mode was set before the service
        // stopped itself.
        AppRun.waitFor(service::isStoppedBySelf);
        assertEquals("Silent", armMode(1001));
    }

    /**
     * Camera settings opened from a zone the camera has left show the geofencing of its own zone.
     */
    @Test
    public void cameraSettingsShowTheGeofencingOfTheCamerasOwnZone() {
        manager.registerArea(10, new LatLng(52.3702, 4.8952), 300).blockingGet();
        manager.setGeofencingEnabled(1001, true).blockingAwait();
        // Settings are opened from zone 11, while Front Door's area belongs to zone 10. The rows
        // must still show the Home zone and geofencing On.
        Activity settings = CameraSettingsTest.settings(1001, 11);
        AppRun.waitFor(() -> CameraSettingsTest.value(settings, R.id.zone_button).equals("Home")
                && CameraSettingsTest.value(settings, R.id.geofencing_button).equals("On"));
        CameraSettingsTest.leaveScreens();
    }
}
