/*
 * Exercises firmware upgrades against the test server in four ways: the settings screen's upgrade
 * button, prompts that cover several cameras, the change log's install button and the upgrade
 * manager called directly. The server is started only once for the class, so @After restores
 * camera 1001's status and installed firmware after each test, because tests take it offline or
 * upgrade it. Tests act through dialogs found with latestDialog and nextDialog, compare server
 * request counts before and after an action, and poll the camera settings until the new version
 * shows.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.firmware.changelog.FirmwareChangeLogActivity;
import com.norlenex.nubo.feature.firmware.settings.FirmwareSettingsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.camera.events.FirmwareEvent;
import app.camera.events.FirmwareUpdateStatus;
import app.camera.manager.api.CameraController;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.camera.model.firmware.FirmwareVersion;
import app.events.Camera;

/**
 * Firmware settings, the update prompts, the outcome dialogs and the change log, against
 * the cloud stand-in, which runs each upgrade as a job reported over STOMP.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * Upgrade endpoint of camera 1001. Tests compare its request count before and after an action,
     * so requests made by earlier tests do not matter.
     */
    private static final String UPGRADE = "/rest/v2.2/cameras/1001/firmware/upgrade";

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Screens and the session are closed first, then the server state the tests change is put
        // back: 1001 online and on firmware 1.2.0.
        CameraSettingsTest.leaveScreens();
        LiveUpdatesTest.logOut();
        AppRun.server.updateCameraStatus(1001, "connectionStatus", "online");
        AppRun.server.setInstalledFirmware(1001, "1.2.0");
    }

    @Test
    public void firmwareSettingsUpgradeShowsProgressThenTheNewVersion() {
        Activity settings = CameraSettingsTest.fromTheLauncher("Front Door");
        // Waits for the update label and for two server subscriptions, so the upgrade is not
        // started before the app has subscribed.
        AppRun.waitFor(() -> CameraSettingsTest.value(settings, R.id.firmware_button).equals("Update available")
                && AppRun.server.subscriptions(100).size() == 2);
        Activity screen = CameraSettingsTest.open(settings, R.id.firmware_button);
        // Before the upgrade, the firmware screen shows the hardware revision and the installed
        // version.
        assertEquals("B2", rowValue(screen, R.id.revision_item));
        assertEquals("1.2.0", rowValue(screen, R.id.firmware_item));

        screen.findViewById(R.id.upgrade_button).performClick();
        AlertDialog prompt = latestDialog();
        // Confirms the install prompt; progress is then polled until the download title and a
        // percentage appear.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView title = screen.findViewById(R.id.progress_title);
        TextView text = screen.findViewById(R.id.progress_text);
        AppRun.waitFor(() -> "Downloading firmware".equals(title.getText().toString()) && text.getText().toString().endsWith("%"));
        assertEquals(View.GONE, screen.findViewById(R.id.upgrade_button).getVisibility());

        // The success dialog follows the prompt once the job completes, and its don't-show-again
        // box is ticked before it is closed.
        AlertDialog success = nextDialog(prompt);
        assertEquals("Front Door now runs the new firmware.", message(success));
        ((CheckBox) success.findViewById(R.id.dont_show_again)).setChecked(true);
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // After closing, the row shows the new version, and both the progress area and the upgrade
        // button stay hidden.
        assertEquals("1.3.0", rowValue(screen, R.id.firmware_item));
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.upgrade_button).getVisibility());

        // Asking for the success message again opens no new dialog once don't-show-again was
        // ticked: the latest dialog is still the old one.
        M2Application.getCameraController().showSuccessMessage(screen, "Front Door");
        AppRun.idle();
        assertSame(success, latestDialog());
    }

    @Test
    public void failedUpgradeShowsTheFailure() {
        LiveUpdatesTest.logIn();
        // An offline camera makes the upgrade fail; tearDown puts it back online.
        AppRun.server.updateCameraStatus(1001, "connectionStatus", "offline");
        Activity screen = openFirmwareSettings();
        screen.findViewById(R.id.upgrade_button).performClick();
        AlertDialog prompt = latestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The failure dialog names the camera, the upgrade button shows again, and settings keep
        // the old version with no updating flag.
        assertEquals("The firmware of Front Door could not be updated. Please try again later.", message(nextDialog(prompt)));
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());
        assertTrue(screen.findViewById(R.id.upgrade_button).isShown());
        assertFalse(M2Application.getCameraSettings().isUpdatingFirmware(1001));
        assertEquals("1.2.0", M2Application.getCameraSettings().getFirmwareVersion(1001));
    }

    @Test
    public void promptsOfferOneCameraAtATime() {
        LiveUpdatesTest.logIn();
        // Opens the firmware screen for 1003 to host the prompts; the listener records each camera
        // id together with whether its upgrade started.
        Activity screen = AppRun.launch(FirmwareSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), 1003));
        CameraController controller = M2Application.getCameraController();
        List<String> handled = new ArrayList<>();
        CameraController.FirmwareUpdateListener listener = (cameraId, started) -> handled.add(cameraId + ":" + started);

        // Cameras are passed in the order 1002, 1003, 1001. The first prompt names Garden, and its
        // negative button reports that camera as not started.
        controller.promptForUpdates(screen, cameras(1002, 1003, 1001), true, listener);
        AlertDialog first = latestDialog();
        assertTrue(message(first).contains("Garden"));
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog second = latestDialog();
        assertTrue(message(second).contains("Lobby"));
        // The neutral button on the second prompt opens no further dialog and calls the listener
        // for nothing, so handled holds only the first answer.
        second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertSame(second, latestDialog());
        assertEquals(Arrays.asList("1002:false"), handled);
        // After this round no camera counts as upgradable unless skipped ones are allowed, and
        // then only 1001 does.
        assertTrue(upgradable(false).isEmpty());
        assertEquals(Arrays.asList(1001L), upgradable(true));

        int requests = AppRun.server.requestCount(UPGRADE);
        // This round passes false as the third argument. Confirming the first prompt starts 1001
        // and sends one more upgrade request, and the next dialog names Garden.
        controller.promptForUpdates(screen, cameras(1001, 1002), false, listener);
        AlertDialog install = latestDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(message(nextDialog(install)).contains("Garden"));
        // Index 1, because the first round already stored the answer for 1002 at index 0.
        assertEquals("1001:true", handled.get(1));
        assertEquals(requests + 1, AppRun.server.requestCount(UPGRADE));
        AppRun.waitFor(() -> "1.3.0".equals(M2Application.getCameraSettings().getFirmwareVersion(1001)));
    }

    @Test
    public void changeLogShowsTheNotesAndInstallsOnItsCamera() {
        LiveUpdatesTest.logIn();
        // blockingGet waits for the repository, which supplies the change log and the available
        // version used to open the screen.
        FirmwareVersion firmware = M2Application.getFirmwareRepository().getFirmwareVersion(1001).blockingGet();
        Activity screen = AppRun.launch(FirmwareChangeLogActivity.createIntent(RuntimeEnvironment.getApplication(),
                firmware.getChangeLog(), firmware.getAvailableVersion(), 1001L));
        assertEquals("What's new in 1.3.0", ((TextView) screen.findViewById(R.id.text_footer_title)).getText().toString());
        // The notes are loaded into the WebView as data and compared exactly as given.
        assertEquals(firmware.getChangeLog(), shadowOf((WebView) screen.findViewById(R.id.text_footer_message)).getLastLoadData().data);

        int requests = AppRun.server.requestCount(UPGRADE);
        // The install button sends one upgrade request and closes the screen; settings then report
        // the upgrade as running and later show the new version.
        screen.findViewById(R.id.purple_button).performClick();
        AppRun.waitFor(screen::isFinishing);
        assertEquals(requests + 1, AppRun.server.requestCount(UPGRADE));
        assertTrue(M2Application.getCameraSettings().isUpdatingFirmware(1001));
        AppRun.waitFor(() -> "1.3.0".equals(M2Application.getCameraSettings().getFirmwareVersion(1001)));
    }

    @Test
    public void upToDateCameraIsNotUpgraded() {
        LiveUpdatesTest.logIn();
        FirmwareUpgradeManager manager = M2Application.getFirmwareUpgradeManager();
        List<FirmwareEvent> events = new ArrayList<>();
        // Subscribes before calling upgrade so the first event is not missed. For an up-to-date
        // camera that event is an Error, and no request reaches the server.
        manager.observeUpdates(1002).subscribe(events::add);
        manager.upgrade(1002);
        AppRun.waitFor(() -> !events.isEmpty());
        assertEquals(FirmwareUpdateStatus.Error, events.get(0).getStatus());
        assertEquals(0, AppRun.server.requestCount("/rest/v2.2/cameras/1002/firmware/upgrade"));
    }

    private static Activity openFirmwareSettings() {
        return AppRun.launch(FirmwareSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), 1001));
    }

    private static String rowValue(Activity screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.settings_button_value)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        AppRun.idle();
        // Idling the main looper first lets a dialog that was just posted show before
        // Robolectric's latest dialog is read.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for a dialog other than the one given to show.
     */
    private static AlertDialog nextDialog(Dialog shown) {
        // Compares by identity: a dialog counts only once it differs from the given one and is
        // showing.
        AppRun.waitFor(() -> latestDialog() != shown && latestDialog().isShowing());
        return latestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view that an AlertDialog fills.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Set<Camera> cameras(long... ids) {
        // LinkedHashSet keeps the ids in the order given, so the controller receives the cameras
        // in that order.
        Set<Camera> cameras = new LinkedHashSet<>();
        for (long id : ids) {
            cameras.add(M2Application.getCameraManager().getCamera(id));
        }
        return cameras;
    }

    private static List<Long> upgradable(boolean allowSkipped) {
        List<Long> ids = new ArrayList<>();
        // A one-element array lets the subscriber set the flag that the poll below reads.
        boolean[] done = {false};
        M2Application.getFirmwareUpgradeManager().getUpgradableCameras(allowSkipped).subscribe(cameras -> {
            for (Camera camera : cameras) {
                ids.add(camera.getId());
            }
            done[0] = true;
        });
        AppRun.waitFor(() -> done[0]);
        return ids;
    }

    /**
     * A dialog paused the change log, then the user left it: the camera's next upgrade event no
     * longer reaches it.
     */
    @Test
    public void changeLogPausedThenLeftNoLongerFollowsItsCamera() {
        LiveUpdatesTest.logIn();
        Activity screen = AppRun.launch(FirmwareChangeLogActivity.createIntent(RuntimeEnvironment.getApplication(),
                "<p>Notes</p>", "1.3.0", 1002L));
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, resume, pause, then stop: a dialog covering the screen, followed by the user
        // leaving it.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);

        List<FirmwareEvent> events = new ArrayList<>();
        // Subscribes before calling upgrade. Once the event arrives the looper is idled, so any
        // handler the screen still had would have run, yet the screen is not finishing.
        M2Application.getFirmwareUpgradeManager().observeUpdates(1002).subscribe(events::add);
        M2Application.getFirmwareUpgradeManager().upgrade(1002);
        AppRun.waitFor(() -> !events.isEmpty());
        AppRun.idle();
        assertFalse(screen.isFinishing());
    }
}
