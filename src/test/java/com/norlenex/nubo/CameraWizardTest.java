/*
 * Drives the wizard for adding a camera under Robolectric, against a LanCamera that answers on the
 * loopback network and a test server that records what the app saves. One shared camera is started
 * once for the class, and its port and discovery address reach the app through system properties
 * before any test runs; each test then resets it. Helpers sign in, go through the zone wizard into
 * the camera wizard and walk its steps, and garageCamera reads the saved result back from the
 * server. The tests that hold a controller recreate the wizard partway through, to check that the
 * current step, the search results and errors survive a turn of the screen.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.setup.cloud_camera.WizardCameraActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.events.Camera;
import app.mobile.core.ui.setup.wizard.AddressFragment;
import app.mobile.core.ui.setup.wizard.CameraAddedFragment;
import app.mobile.core.ui.setup.wizard.CameraNameFragment;
import app.mobile.core.ui.setup.wizard.ErrorFragment;
import app.mobile.core.ui.setup.wizard.MacInputFragment;
import app.mobile.core.ui.setup.wizard.models.ModelsFragment;
import app.mobile.core.ui.setup.wizard.search.CameraSearchFragment;

import standin.LanCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraWizardTest {

    /**
     * MAC the shared camera reports; garageCamera strips separators on both sides, so this dash
     * form also matches a stored value written with colons.
     */
    private static final String LAN_MAC = "00-1A-2B-3C-4D-5E";
    /**
     * Shared by every test in the class, and tests change its settings, so server() resets it
     * before each one.
     */
    private static LanCamera camera;

    @BeforeClass
    public static void lanCamera() {
        AppRun.startServer();
        camera = new LanCamera(LAN_MAC, "Acme", "IPC-100");
        camera.start();
        // These properties are set after camera.start(), so the app is pointed at the running
        // camera's port and discovery address.
        System.setProperty(M2Application.DEVICE_PORT_PROPERTY, String.valueOf(camera.port()));
        System.setProperty(M2Application.SSDP_PROPERTY, camera.ssdpAddress());
    }

    @Before
    public void server() {
        AppRun.startServer();
        // A camera left powered off, unable to reach the cloud or with a changed presentation URL
        // by one test is reset here before the next test runs.
        camera.reset();
    }

    /**
     * From the account's dashboard through the zone wizard's "Add a new camera" for Garage.
     */
    private static Activity cameraWizard(String email) {
        // Zone id 12 is the one garageCamera filters on and that the Done tests expect to find in
        // ZONE_ID.
        SignInTest.login(email, "secret1");
        Activity dashboard = AppRun.next();
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 12, "Garage"));
        Screens.click(zoneWizard, "Add a new camera");
        Activity wizard = AppRun.next();
        assertTrue(wizard instanceof WizardCameraActivity);
        return wizard;
    }

    /**
     * The name of the owner's camera in Garage that has this MAC address, or null.
     */
    private static String garageCamera(String mac) {
        // Fetches every camera of every zone and skips cameras with no mac field; the first camera
        // in zone 12 whose MAC matches decides the result.
        for (JsonElement zone : AppRun.server.zones(100)) {
            for (JsonElement id : zone.getAsJsonObject().getAsJsonArray("cameraIds")) {
                JsonObject camera = AppRun.server.camera(id.getAsLong());
                // Colons and dashes are removed on both sides before comparing, so the dash form
                // and the colon form of one MAC both become twelve bare hex digits and compare
                // equal.
                if (camera.has("mac") && camera.get("mac").getAsString().replaceAll("[:-]", "").equals(mac.replaceAll("[:-]", ""))
                        && camera.get("zoneId").getAsLong() == 12) {
                    return camera.get("name").getAsString();
                }
            }
        }
        // Null when nothing matched, which the callers' assertEquals then reports as a failure.
        return null;
    }

    /**
     * As cameraWizard, with the wizard's controller, which recreates it as a turn of the screen does.
     */
    private static ActivityController<WizardCameraActivity> turnableWizard() {
        SignInTest.login("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 12, "Garage"));
        Screens.click(zoneWizard, "Add a new camera");
        // A one-element array lets the lambda store the Intent it polls for, since a captured
        // local must be effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each started Intent as it returns it, so Intents that
        // have no component are dropped until the wizard's explicit one appears.
        AppRun.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        // Robolectric does not launch started activities on its own. Building the wizard from that
        // Intent gives the test the controller whose recreate() rebuilds it, and setup() takes the
        // new activity through create, start and resume.
        ActivityController<WizardCameraActivity> controller = Robolectric.buildActivity(WizardCameraActivity.class, started[0]).setup();
        AppRun.idle();
        return controller;
    }

    /**
     * From the wizard's first step to the step that takes a camera's address.
     */
    private static void openTheAddressStep(Activity wizard) {
        // Passes through the search step and leaves it by the not-listed choice to reach typed
        // entry.
        Screens.click(wizard, "Search my network");
        Screens.click(wizard, "Next");
        Screens.click(wizard, "My camera is not listed");
        Screens.click(wizard, "Enter the IP address");
    }

    /**
     * Types this machine's address for a camera that is off, until the error step shows.
     */
    private static void typeTheAddressOfASilentCamera(Activity wizard) {
        openTheAddressStep(wizard);
        // The camera is switched off only once the address step is open, so the earlier search
        // step still saw it; the typed loopback address then gets no answer.
        camera.setPowered(false);
        Screens.type(wizard, R.id.wizard_step_input, "127.0.0.1");
        Screens.click(wizard, "Next");
        // Returns as soon as the error step shows, and leaves reading and dismissing the message
        // to the caller.
        Screens.waitForStep(wizard, ErrorFragment.class);
    }

    /**
     * Adds a camera by its MAC address under the given name, from the wizard's first step.
     */
    private static void addByMac(Activity wizard, String name, String mac) {
        // On this path the naming step comes before the MAC step;
        // addByMacStepsGoOnToTheNameAfterTheScreenTurns checks the same order.
        Screens.click(wizard, "Add by MAC address");
        Screens.click(wizard, "Next");
        nameCamera(wizard, name);
        Screens.waitForStep(wizard, MacInputFragment.class);
        Screens.type(wizard, R.id.wizard_step_input, mac);
        // Does not wait for the outcome, so each caller chooses whether to expect
        // CameraAddedFragment or ErrorFragment.
        Screens.click(wizard, "Add camera");
    }

    private static void nameCamera(Activity wizard, String name) {
        // Waiting first matters because the name step and the MAC step share the wizard_step_input
        // id and the Add camera label; typing before the name step shows would fill the wrong
        // step's field.
        Screens.waitForStep(wizard, CameraNameFragment.class);
        Screens.type(wizard, R.id.wizard_step_input, name);
        Screens.click(wizard, "Add camera");
    }

    @Test
    public void cameraFoundOnTheNetworkIsAddedToItsZone() {
        Activity wizard = cameraWizard("owner@nubo.example");
        Screens.click(wizard, "Search my network");
        Screens.click(wizard, "Next");
        Screens.click(wizard, "Acme IPC-100");
        nameCamera(wizard, "Porch");
        Screens.waitForStep(wizard, CameraAddedFragment.class);
        // Server side: the camera was saved under the typed name in zone 12.
        assertEquals("Porch", garageCamera(LAN_MAC));
        // The camera was given the test server's REST base, built from SERVER_PROPERTY plus the
        // versioned path.
        assertEquals(System.getProperty(M2Application.SERVER_PROPERTY) + "/rest/v2.2/", camera.cloud());
        boolean reloaded = false;
        // App side: |= keeps reloaded true once any camera the camera manager holds for zone 12
        // carries the new name.
        for (Camera known : M2Application.getCameraManager().getZoneCameras(12)) {
            reloaded |= known.getName().equals("Porch");
        }
        assertTrue(reloaded);
        Screens.click(wizard, "Done");
        Activity zone = AppRun.next();
        assertTrue(zone instanceof HomeActivity);
        // Done opens the home screen of the zone the wizard was started for.
        assertEquals(12, zone.getIntent().getLongExtra("ZONE_ID", -1));
    }

    @Test
    public void cameraAtATypedAddressIsProbedAndSilenceShowsAnError() {
        Activity wizard = cameraWizard("owner@nubo.example");
        typeTheAddressOfASilentCamera(wizard);
        assertEquals("No camera answers at this address.", Screens.error(wizard));
        Screens.click(wizard, "OK");
        camera.setPowered(true);
        // After OK the address step still holds the typed address, so Next probes again without
        // retyping, and this time the powered camera answers.
        Screens.click(wizard, "Next");
        Screens.waitForStep(wizard, CameraNameFragment.class);
    }

    @Test
    public void cameraAddedByMacEndsInItsStatus() {
        Activity wizard = cameraWizard("owner@nubo.example");
        // This first MAC is expected to end in the never-connected error.
        addByMac(wizard, "Shed", "00:1A:2B:3C:4D:61");
        Screens.waitForStep(wizard, ErrorFragment.class);
        assertTrue(Screens.error(wizard).startsWith("The camera never connected"));
        Screens.click(wizard, "OK");
        // OK goes back to the MAC step, where a scan result can replace the typed input.
        Screens.waitForStep(wizard, MacInputFragment.class);
        ((WizardCameraActivity) wizard).onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "NUBO;MAC:001A2B3C4D60;"));
        // The onActivityResult call just before this fed in a ZXing result under
        // IntentIntegrator.REQUEST_CODE whose payload carries a MAC without separators; Add camera
        // then submits that MAC.
        Screens.click(wizard, "Add camera");
        Screens.waitForStep(wizard, CameraAddedFragment.class);
        // Looked up in dash form although the scan gave bare digits, which garageCamera's
        // separator stripping makes equal.
        assertEquals("Shed", garageCamera("00-1A-2B-3C-4D-60"));
    }

    @Test
    public void supportedModelsAreListedByName() {
        Activity wizard = cameraWizard("owner@nubo.example");
        Screens.click(wizard, "Supported models");
        Screens.waitForStep(wizard, ModelsFragment.class);
        // Models are grouped by maker: one line gives the maker, then that maker's models
        // separated by commas.
        assertNotNull(Screens.withText(wizard.getWindow().getDecorView(), "Acme: Acme IPC-100, Acme CC-200"));
    }

    @Test
    public void noFreeSlotStopsTheAddition() {
        // Uses the viewer account and its zone 50 instead of the owner's Garage.
        SignInTest.login("viewer@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createZoneIntent(dashboard, 2, 50, "Shared"));
        Screens.click(zoneWizard, "Add a new camera");
        Activity wizard = AppRun.next();
        addByMac(wizard, "Extra", "00:1A:2B:3C:4D:60");
        Screens.waitForStep(wizard, ErrorFragment.class);
        assertTrue(Screens.error(wizard).startsWith("You do not have enough camera slots"));
        // The slot check was requested once and the MAC request never sent, so the addition stops
        // before the add call reaches the server.
        assertEquals(1, AppRun.server.requestCount("/rest/v2.2/subscription/slots"));
        assertEquals(0, AppRun.server.requestCount("/rest/v2.2/cameras/mac"));
    }

    @Test
    public void searchWithWifiOffSaysSo() {
        Activity wizard = cameraWizard("owner@nubo.example");
        ((WifiManager) wizard.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi was turned off through the application's WifiManager just before this, so the
        // search step shows its Wi-Fi message instead of results.
        Screens.click(wizard, "Search my network");
        Screens.click(wizard, "Next");
        // Polls because the message may appear only after the search step has opened.
        AppRun.waitFor(() -> Screens.withText(wizard.getWindow().getDecorView(), "The sniffer requires enabled WiFi") != null);
    }

    @Test
    public void cameraThatCannotReachTheCloudShowsAnError() {
        // Set before the wizard opens, so discovery works as usual but the flow ends on the error
        // step instead of CameraAddedFragment.
        camera.setCloudReachable(false);
        Activity wizard = cameraWizard("owner@nubo.example");
        Screens.click(wizard, "Search my network");
        Screens.click(wizard, "Next");
        Screens.click(wizard, "Acme IPC-100");
        nameCamera(wizard, "Porch");
        Screens.waitForStep(wizard, ErrorFragment.class);
    }

    @Test
    public void cameraWhoseAddressEndsInASlashIsAdded() {
        // The description now gives a presentation URL carrying the camera's own port and a
        // trailing slash; the typed address must still lead to naming and a saved camera.
        camera.setPresentationUrl("http://127.0.0.1:" + camera.port() + "/");
        Activity wizard = cameraWizard("owner@nubo.example");
        openTheAddressStep(wizard);
        Screens.type(wizard, R.id.wizard_step_input, "127.0.0.1");
        Screens.click(wizard, "Next");
        nameCamera(wizard, "Porch");
        Screens.waitForStep(wizard, CameraAddedFragment.class);
        assertEquals("Porch", garageCamera(LAN_MAC));
    }

    /**
     * A relative address in the description gives no port: the camera is still found.
     */
    @Test
    public void cameraWithARelativeAddressIsFoundAtTheTypedAddress() {
        camera.setPresentationUrl("/");
        Activity wizard = cameraWizard("owner@nubo.example");
        openTheAddressStep(wizard);
        Screens.type(wizard, R.id.wizard_step_input, "127.0.0.1");
        Screens.click(wizard, "Next");
        Screens.waitForStep(wizard, CameraNameFragment.class);
    }

    /**
     * Opened for no zone in particular: the camera goes into the first zone, which Done opens.
     */
    @Test
    public void cameraAddedWithoutAZoneOpensItsZone() {
        SignInTest.login("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        // createModeIntent takes no zone id, unlike createZoneIntent in the other tests.
        Activity zoneWizard = AppRun.launch(ZoneWizardActivity.createModeIntent(dashboard, 2));
        Screens.click(zoneWizard, "Add a new camera");
        Activity wizard = AppRun.next();
        addByMac(wizard, "Shed", "00:1A:2B:3C:4D:60");
        Screens.waitForStep(wizard, CameraAddedFragment.class);
        Screens.click(wizard, "Done");
        assertTrue(AppRun.next() instanceof HomeActivity);
    }

    @Test
    public void searchGoesOnAfterTheScreenTurns() {
        ActivityController<WizardCameraActivity> controller = turnableWizard();
        Screens.click(controller.get(), "Search my network");
        Screens.click(controller.get(), "Next");
        Screens.waitForStep(controller.get(), CameraSearchFragment.class);
        // recreate() destroys the wizard and builds a new instance from saved state;
        // controller.get() then returns the new one, which is why every later call goes through
        // it.
        controller.recreate();
        AppRun.idle();
        // The camera can be picked right after recreation, so the search results were kept or
        // found again.
        Screens.click(controller.get(), "Acme IPC-100");
        Screens.waitForStep(controller.get(), CameraNameFragment.class);
    }

    @Test
    public void errorStaysAfterTheScreenTurns() {
        ActivityController<WizardCameraActivity> controller = turnableWizard();
        // This reference is the instance from before recreation and is used only for the steps
        // before controller.recreate().
        Activity wizard = controller.get();
        typeTheAddressOfASilentCamera(wizard);
        controller.recreate();
        AppRun.idle();
        // The error message and its OK button survive recreation, and OK still goes back to the
        // address step.
        assertEquals("No camera answers at this address.", Screens.error(controller.get()));
        Screens.click(controller.get(), "OK");
        Screens.waitForStep(controller.get(), AddressFragment.class);
    }

    @Test
    public void stepsGoOnAfterTheScreenTurns() {
        ActivityController<WizardCameraActivity> controller = turnableWizard();
        Screens.click(controller.get(), "Search my network");
        // Recreated after the search choice but before Next, so the choice itself has to survive.
        controller.recreate();
        AppRun.idle();
        Screens.click(controller.get(), "Next");
        Screens.waitForStep(controller.get(), CameraSearchFragment.class);
    }

    @Test
    public void addByMacStepsGoOnToTheNameAfterTheScreenTurns() {
        ActivityController<WizardCameraActivity> controller = turnableWizard();
        Screens.click(controller.get(), "Add by MAC address");
        // Same check on the MAC path: the choice made before recreation sends Next to the naming
        // step.
        controller.recreate();
        AppRun.idle();
        Screens.click(controller.get(), "Next");
        Screens.waitForStep(controller.get(), CameraNameFragment.class);
    }
}
