/*
 * Runs the camera settings screens end to end under Robolectric against the server held in
 * AppRun.server, which is reset to its seed before each test. The helpers sign in, open screens
 * either by intent or by tapping through the zone's settings tab, read row values and switches,
 * pick options and answer dialogs. Each screen opened through settings or fromTheZone is recorded
 * so it can be paused after the test. Tests act on the UI and then poll, through AppRun.waitFor,
 * either the screen or the camera JSON the server holds, so checks wait on asynchronous answers
 * rather than on fixed delays.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.camerasettings.CameraSettingsActivity;
import com.norlenex.nubo.feature.camerasettings.advanced.AdvancedVideoSettingsActivity;
import com.norlenex.nubo.feature.firmware.settings.FirmwareSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.login.AuthenticationTask;
import app.login.DemoLoginTask;
import app.settings.view.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * Runs once per class; because AppRun.server is static, the first class in the JVM creates and
     * starts it and sets the app's server property, and any later class only resets it.
     */
    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void seed() {
        // The reset undoes what an earlier test changed on the server, such as a renamed camera or
        // a switched-off microphone, so every test starts from the same seed.
        AppRun.server.reset();
    }

    @After
    public void leave() {
        leaveScreens();
    }

    /**
     * Holds, in opening order, the screens opened through settings and fromTheZone; screens
     * reached through open or AppRun.next elsewhere are not added, so they are not paused
     * afterwards.
     */
    private static final List<Activity> OPENED = new ArrayList<>();

    /**
     * Pauses the settings screens a test opened, so none stays on the event bus for the next test.
     */
    static void leaveScreens() {
        for (Activity screen : OPENED) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        // Clearing the list keeps the next test from pausing screens that were already paused
        // here.
        OPENED.clear();
    }

    /**
     * Signs in through the stand-in the way the login screen does, initial data included.
     */
    static void signIn(AuthenticationTask task) {
        // The status starts at -1 so the wait cannot pass before the callback has run; waitFor
        // idles the main looper, which lets a callback posted there run. Only a result of 0 ends
        // the wait; any other result keeps it looping until waitFor's 30-second limit throws.
        int[] status = {-1};
        M2Application.getAuthentication().authenticate(task, result -> status[0] = result);
        AppRun.waitFor(() -> status[0] == 0);
    }

    static void signIn() {
        signIn(new DemoLoginTask("owner@nubo.example", "secret1"));
    }

    /**
     * The camera settings screen as the zone settings tab opens it.
     */
    static Activity settings(long cameraId, long zoneId) {
        // AppRun.launch sets the activity up and idles the main looper before returning, so the
        // screen has its first state; values that arrive later still need a waitFor.
        Activity screen = AppRun.launch(CameraSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), cameraId, zoneId));
        OPENED.add(screen);
        return screen;
    }

    /**
     * From the launcher: the owner's zone Home, its settings tab and the camera's row there.
     */
    static Activity fromTheLauncher(String camera) {
        return fromTheZone(ZoneHomeTest.openZone("Home"), camera);
    }

    static Activity fromTheZone(Activity home, String camera) {
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(2);
        // The pager is moved to item 2 before the settings tab is looked up, and the list is then
        // polled until a row carrying the camera's text appears, since it may fill after the tab
        // shows.
        View cameras = ZoneHomeTest.tab(home, SettingsFragment.class).findViewById(R.id.camera_list);
        AppRun.waitFor(() -> Screens.withText(cameras, camera) != null);
        // The row is looked up again because the wait only proves that it exists; the click is
        // expected to start the camera settings screen, which AppRun.next then launches.
        Screens.withText(cameras, camera).performClick();
        Activity screen = AppRun.next();
        OPENED.add(screen);
        return screen;
    }

    static String value(Activity activity, int rowId) {
        // Each settings row holds a settings_button_value text view, read afresh on every call so
        // polling lambdas see the current text; a row without one throws a NullPointerException.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.settings_button_value)).getText().toString();
    }

    static CompoundButton rowSwitch(Activity activity, int rowId) {
        // Returns null for a row that has no settings_button_switch.
        return activity.findViewById(rowId).findViewById(R.id.settings_button_switch);
    }

    static Activity open(Activity activity, int rowId) {
        // Works only for rows that start one of the app's activities; a row that starts none
        // leaves AppRun.next waiting until its 30-second limit throws.
        activity.findViewById(rowId).performClick();
        return AppRun.next();
    }

    /**
     * Waits until the app has sent nothing to the stand-in for a moment, its answers handled.
     */
    static void settle() {
        // last[0] holds the last request count seen and last[1] the time it changed; the -1 makes
        // the first poll count as a change and stamp the time. With counts of 5 at 0 ms and 7 at
        // 100 ms, and 7 thereafter, the wait returns on the first poll after 400 ms. Traffic that
        // never pauses for 300 ms ends in waitFor's timeout.
        long[] last = {-1, 0};
        AppRun.waitFor(() -> {
            int count = AppRun.server.requestCount("");
            if (count != last[0]) {
                last[0] = count;
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 300;
        });
    }

    static JsonObject camera(long cameraId) {
        // Returns the camera as the server holds it, so tests check what reached the server rather
        // than what the screen shows.
        return AppRun.server.camera(cameraId);
    }

    /**
     * Clicks the given button, such as DialogInterface.BUTTON_POSITIVE, on the latest dialog
     * shown, which must be an appcompat AlertDialog; idling afterwards runs what the click posted
     * to the main looper.
     */
    static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRun.idle();
    }

    /**
     * Picks an option on the video setting screen the row opens.
     */
    static void choose(Activity settings, int rowId, String label) {
        // Options are the children of options_container, matched by the exact text of their
        // settings_button_title; children without a title are skipped, the first match is clicked,
        // and no match throws.
        ViewGroup options = open(settings, rowId).findViewById(R.id.options_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView title = options.getChildAt(i).findViewById(R.id.settings_button_title);
            if (title != null && title.getText().toString().equals(label)) {
                options.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void settingsShowTheCameraAndTheSectionsItsCapabilitiesAllow() {
        signIn();
        // The wait covers the rows that do not hold their final values right after launch:
        // subscription, firmware and zone.
        Activity front = settings(1001, 10);
        AppRun.waitFor(() -> value(front, R.id.subscription_button).equals("Premium - 27 days")
                && value(front, R.id.firmware_button).equals("Update available") && value(front, R.id.zone_button).equals("Home"));
        assertEquals("Front Door", ((EditText) front.findViewById(R.id.camera_name_input)).getText().toString());
        assertTrue(rowSwitch(front, R.id.camera_switch).isChecked());
        assertEquals("Armed", value(front, R.id.arm_mode_button));
        assertEquals(View.VISIBLE, front.findViewById(R.id.wifi_button).getVisibility());
        assertEquals(View.VISIBLE, front.findViewById(R.id.advanced_section).getVisibility());

        // Camera 1003 in zone 11 shows the other branch: switch off, with the wifi row and the
        // advanced section gone.
        Activity lobby = settings(1003, 11);
        AppRun.waitFor(() -> value(lobby, R.id.subscription_button).equals("Plus - 120 days"));
        assertFalse(rowSwitch(lobby, R.id.camera_switch).isChecked());
        assertEquals(View.GONE, lobby.findViewById(R.id.wifi_button).getVisibility());
        assertEquals(View.GONE, lobby.findViewById(R.id.advanced_section).getVisibility());

        // The capability fetches are counted before 1001 is reopened; an unchanged count once the
        // new screen shows its resolution means the second screen got the capabilities without
        // another request.
        int fetched = AppRun.server.requestCount("/rest/v2.2/cameras/1001/capabilities");
        Activity again = settings(1001, 10);
        AppRun.waitFor(() -> value(again, R.id.resolution_button).equals("1280x720"));
        assertEquals(fetched, AppRun.server.requestCount("/rest/v2.2/cameras/1001/capabilities"));
    }

    @Test
    public void renameTheCamera() {
        signIn();
        EditText name = settings(1001, 10).findViewById(R.id.camera_name_input);
        // Focusing the field and sending IME_ACTION_DONE submits the name the way the keyboard's
        // done key does.
        name.requestFocus();
        name.setText("Porch");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.waitFor(() -> camera(1001).get("name").getAsString().equals("Porch"));
        // Each poll launches a new settings screen and records it in OPENED, until one shows the
        // saved name.
        AppRun.waitFor(() -> ((EditText) settings(1001, 10).findViewById(R.id.camera_name_input)).getText().toString().equals("Porch"));
    }

    @Test
    public void aNameOfOneOrOfThirtyThreeCharactersShowsTheFormError() {
        signIn();
        Activity screen = settings(1001, 10);
        EditText name = screen.findViewById(R.id.camera_name_input);
        TextView error = screen.findViewById(R.id.camera_name_error);
        // "P" is one character and the second name is 33, one past each bound; idle is enough
        // because the error shows without a server answer.
        String[][] cases = {{"P", "This value is too short."}, {"Porch of the house at the far end", "This value is too long."}};
        for (String[] c : cases) {
            name.requestFocus();
            name.setText(c[0]);
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppRun.idle();
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(c[1], error.getText().toString());
        }
        // The unchanged name on the server shows that neither invalid name was sent.
        assertEquals("Front Door", camera(1001).get("name").getAsString());
    }

    @Test
    public void turnTheCameraOffAndOnAndSwitchItsArmMode() {
        signIn();
        Activity screen = settings(1001, 10);
        // Settling first lets the answers from opening the screen land before the switch is
        // tapped.
        settle();
        rowSwitch(screen, R.id.camera_switch).performClick();
        // Turning the camera off shows on the server as arm mode "Private"; turning it back on
        // leaves "Private" for any other mode.
        AppRun.waitFor(() -> camera(1001).get("armMode").getAsString().equals("Private"));
        settle();
        rowSwitch(screen, R.id.camera_switch).performClick();
        AppRun.waitFor(() -> !camera(1001).get("armMode").getAsString().equals("Private"));

        Activity modes = open(screen, R.id.arm_mode_button);
        RecyclerView list = modes.findViewById(R.id.arm_mode_list);
        // The third row (index 2) needs at least three rows; picking it asks for confirmation, and
        // once confirmed the mode shows as "Silent".
        AppRun.waitFor(() -> list.getChildCount() > 2);
        list.getChildAt(2).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> ((TextView) modes.findViewById(R.id.current_mode_name)).getText().toString().equals("Silent"));
        assertEquals("Silent", camera(1001).get("armMode").getAsString());
        // A freshly opened settings screen must read the new mode too.
        Activity reopened = settings(1001, 10);
        AppRun.waitFor(() -> value(reopened, R.id.arm_mode_button).equals("Silent"));
    }

    @Test
    public void turnDetectionsOnAndOffButNotTheLastOne() {
        signIn();
        Activity screen = settings(1001, 10);
        AppRun.waitFor(() -> value(screen, R.id.detections_button).equals("Video motion, Sound")
                && value(screen, R.id.smart_detections_button).equals("Object"));
        Activity detections = open(screen, R.id.detections_button);
        // On this camera the sound row shows and the PIR row does not.
        AppRun.waitFor(() -> detections.findViewById(R.id.row_sound_type).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detections.findViewById(R.id.row_pir_type).getVisibility());
        rowSwitch(detections, R.id.row_sound_type).performClick();
        AppRun.waitFor(() -> !camera(1001).getAsJsonObject("detections").get("audio").getAsBoolean());
        // Tapping video motion while it is the only detection left keeps its switch on, shows a
        // dialog, and leaves videoMotion true on the server.
        rowSwitch(detections, R.id.row_video_type).performClick();
        AppRun.idle();
        assertTrue(rowSwitch(detections, R.id.row_video_type).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(camera(1001).getAsJsonObject("detections").get("videoMotion").getAsBoolean());

        Activity smart = open(screen, R.id.smart_detections_button);
        // Choosing person turns objectDetectionEnabled on; switching smart detections off then
        // sets videoAnalytics false and hides the detection types.
        smart.findViewById(R.id.radio_person).performClick();
        AppRun.waitFor(() -> camera(1001).getAsJsonObject("detections").get("objectDetectionEnabled").getAsBoolean());
        rowSwitch(smart, R.id.row_smart_detections_switch).performClick();
        AppRun.waitFor(() -> !camera(1001).getAsJsonObject("detections").get("videoAnalytics").getAsBoolean());
        assertEquals(View.GONE, smart.findViewById(R.id.container_detection_types).getVisibility());
    }

    @Test
    public void turnTheMicrophoneOnAfterTheNoticeAndOffAndBackOnAFailure() {
        signIn();
        // The microphone is turned off on the server before the screen opens, so the row starts at
        // "Off".
        AppRun.server.updateCamera(1001, "micEnabled", "false");
        Activity screen = settings(1001, 10);
        AppRun.waitFor(() -> value(screen, R.id.microphone_button).equals("Off"));
        Activity microphone = open(screen, R.id.microphone_button);
        CompoundButton toggle = microphone.findViewById(R.id.microphone_switch);
        // the screen starts from the camera the app holds, then shows the camera's own answer
        settle();
        AppRun.waitFor(() -> toggle.isEnabled() && !toggle.isChecked());
        toggle.performClick();
        // Turning the microphone on asks for confirmation; turning it off at the next tap does
        // not.
        confirm(DialogInterface.BUTTON_POSITIVE);
        // each tap waits until the screen has taken the camera's answer, not only the camera's change
        AppRun.waitFor(() -> camera(1001).get("micEnabled").getAsBoolean() && microphoneAnswers() == 1);
        toggle.performClick();
        // The second answered tap brings the success count to 2.
        AppRun.waitFor(() -> !camera(1001).get("micEnabled").getAsBoolean() && microphoneAnswers() == 2);

        // With the server unavailable, the confirmed tap fails: the toggle falls back to unchecked
        // and micEnabled stays false.
        AppRun.server.setAvailable(false);
        toggle.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> !toggle.isChecked());
        AppRun.server.setAvailable(true);
        assertFalse(camera(1001).get("micEnabled").getAsBoolean());
    }

    /**
     * Counts the log lines under the tag "MicrophoneActivity" whose message ends in "::Success";
     * the test expects one per answered tap.
     */
    private static long microphoneAnswers() {
        return ShadowLog.getLogsForTag("MicrophoneActivity").stream().filter(log -> log.msg.endsWith("::Success")).count();
    }

    @Test
    public void aMobileCameraShowsItsMobileStatus() {
        // Both camera changes are made before any screen opens, so the settings screen starts from
        // an online camera in the upgrading state.
        AppRun.server.updateCamera(1002, "connectionStatus", "online");
        // the camera reports an update that another client started
        AppRun.server.updateCamera(1002, "deviceState", "upgrading");
        Activity garden = fromTheLauncher("Garden");
        AppRun.waitFor(() -> value(garden, R.id.mobile_button).equals("NuboTel"));
        assertTrue(garden.findViewById(R.id.mobile_button).isShown());

        // the update hides the section while it runs
        AppRun.waitFor(() -> AppRun.server.subscriptions(100).stream().anyMatch(topic -> topic.endsWith(".jobs")));
        // The upgrade starts only once user 100 holds a topic ending in ".jobs", so the app is
        // listening before the upgrade is announced.
        AppRun.server.startFirmwareUpgrade(1002);
        // The update layout must first appear and then go away, after which the mobile row shows
        // again.
        AppRun.waitFor(() -> garden.findViewById(R.id.firmware_update_layout).isShown());
        AppRun.waitFor(() -> !garden.findViewById(R.id.firmware_update_layout).isShown());
        assertTrue(garden.findViewById(R.id.mobile_button).isShown());
    }

    @Test
    public void advancedInfoShowsTheCameraAndEightTapsRevealItsLogin() {
        signIn();
        Activity info = open(settings(1001, 10), R.id.advanced_info_button);
        AppRun.waitFor(() -> value(info, R.id.ip_address_row).equals("192.168.1.21")
                && value(info, R.id.model_row).equals("Nubo Cam 2") && value(info, R.id.firmware_row).equals("1.2.0")
                && value(info, R.id.password_row).equals("front-door-1"));
        assertEquals("00-1A-2B-3C-4D-01", value(info, R.id.mac_address_row));
        View login = info.findViewById(R.id.password_row);
        // Before each of the eight taps on the IP address row the login row stays hidden; it shows
        // only after the eighth.
        for (int tap = 1; tap <= 8; tap++) {
            assertEquals(View.GONE, login.getVisibility());
            info.findViewById(R.id.ip_address_row).performClick();
        }
        assertEquals(View.VISIBLE, login.getVisibility());
        // Pausing the screen hides the login again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
        assertEquals(View.GONE, login.getVisibility());
    }

    @Test
    public void videoSettingsAreSavedAndRestored() {
        signIn();
        Activity screen = settings(1001, 10);
        // The bandwidth row starts at 512 kbit/s; waiting for it means the screen has its values
        // before options are chosen.
        AppRun.waitFor(() -> value(screen, R.id.bandwidth_button).equals("512 kbit/s"));
        choose(screen, R.id.resolution_button, "1920x1080");
        AppRun.waitFor(() -> camera(1001).getAsJsonObject("video").get("resolution").getAsString().equals("1920x1080"));
        choose(screen, R.id.recording_button, "Continuous");
        AppRun.waitFor(() -> camera(1001).get("recordingOption").getAsString().equals("Continuous"));
        ((SeekBar) open(screen, R.id.bandwidth_button).findViewById(R.id.slider)).setProgress(3);
        AppRun.waitFor(() -> camera(1001).getAsJsonObject("video").get("bandwidth").getAsInt() == 2048);
        Activity reopened = settings(1001, 10);
        AppRun.waitFor(() -> value(reopened, R.id.resolution_button).equals("1920x1080")
                && value(reopened, R.id.bandwidth_button).equals("2048 kbit/s"));
        choose(reopened, R.id.framerate_button, "10 fps");
        AppRun.waitFor(() -> camera(1001).getAsJsonObject("video").get("framerate").getAsInt() == 10);

        Activity advanced = open(reopened, R.id.advanced_video_button);
        // The advanced screen starts from exposure "Auto" and rotation "0°".
        AppRun.waitFor(() -> value(advanced, R.id.exposure_row).equals("Auto") && value(advanced, R.id.rotation_row).equals("0°"));
        choose(advanced, R.id.exposure_row, "High");
        // The label "High" is saved on the server as "high".
        AppRun.waitFor(() -> camera(1001).getAsJsonObject("video").get("exposure").getAsString().equals("high"));
        // The advanced screen is also opened directly by intent with only the camera id, and must
        // read the saved exposure.
        Activity back = AppRun.launch(AdvancedVideoSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), 1001));
        AppRun.waitFor(() -> value(back, R.id.exposure_row).equals("High"));
        back.findViewById(R.id.restore_defaults_button).performClick();
        // Restoring the defaults takes effect only after confirmation, bringing exposure back to
        // "Auto" on screen and "auto" on the server.
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> value(back, R.id.exposure_row).equals("Auto"));
        assertEquals("auto", camera(1001).getAsJsonObject("video").get("exposure").getAsString());
    }

    @Test
    public void anAvailableUpdateOpensFirmwareSettingsAndItsChangeLog() {
        Activity screen = fromTheLauncher("Front Door");
        AppRun.waitFor(() -> value(screen, R.id.firmware_button).equals("Update available"));
        Activity firmware = open(screen, R.id.firmware_button);
        // With an update available, the firmware row opens FirmwareSettingsActivity, whose change
        // log names the new version.
        assertTrue(firmware instanceof FirmwareSettingsActivity);
        AppRun.waitFor(() -> firmware.findViewById(R.id.change_log_button).isShown());
        Activity changeLog = open(firmware, R.id.change_log_button);
        assertEquals("What's new in 1.3.0", ((TextView) changeLog.findViewById(R.id.text_footer_title)).getText().toString());
    }

    @Test
    public void aUserWhoMayNotRemoveCamerasIsNotOfferedTheRemoval() {
        // The zone is opened from the screen started after the viewer's login.
        SignInTest.login("viewer@nubo.example", "secret1");
        Activity hall = fromTheZone(ZoneHomeTest.openZone(AppRun.next(), "Shared"), "Hall");
        // Settling and idling let every answer reach the screen before the removal button is
        // checked, so the check cannot pass before the screen has decided its visibility.
        settle();
        AppRun.idle();
        assertEquals(View.GONE, hall.findViewById(R.id.remove_camera_button).getVisibility());
    }

    @Test
    public void advancedInfoPausedBeforeItsAnswersStillShowsThem() {
        signIn();
        Activity screen = settings(1001, 10);
        settle();
        Activity info;
        // the stand-in answers nothing until the screen has been paused and resumed
        synchronized (AppRun.server) {
            info = open(screen, R.id.advanced_info_button);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        }
        // The values must still arrive after the screen was paused and resumed before any answer
        // came.
        AppRun.waitFor(() -> value(info, R.id.ip_address_row).equals("192.168.1.21")
                && value(info, R.id.model_row).equals("Nubo Cam 2") && value(info, R.id.password_row).equals("front-door-1"));
    }

    @Test
    public void videoValuesWithoutALabelShowAsUnknown() {
        signIn();
        // The three video values are set to ones the app has no label for before the screen opens.
        AppRun.server.updateCameraVideo(1001, "exposure", "extreme");
        AppRun.server.updateCameraVideo(1001, "backlight", "strong");
        AppRun.server.updateCameraVideo(1001, "nightview", "infrared");
        Activity screen = settings(1001, 10);
        AppRun.waitFor(() -> screen.findViewById(R.id.advanced_video_button).isShown());
        Activity advanced = open(screen, R.id.advanced_video_button);
        // Rotation is waited for so the screen is filled before the unlabelled values are checked.
        AppRun.waitFor(() -> value(advanced, R.id.rotation_row).equals("0°"));
        assertEquals("n/a", value(advanced, R.id.exposure_row));
        assertEquals("n/a", value(advanced, R.id.backlight_row));
        assertEquals("n/a", value(advanced, R.id.nightview_row));
    }

    @Test
    public void aFailedBandwidthChangeShowsTheErrorAndFreesTheSlider() {
        signIn();
        Activity screen = settings(1001, 10);
        AppRun.waitFor(() -> value(screen, R.id.bandwidth_button).equals("512 kbit/s"));
        Activity bandwidth = open(screen, R.id.bandwidth_button);
        SeekBar slider = bandwidth.findViewById(R.id.slider);
        // The server is made unavailable before the slider moves, so the change fails and an error
        // dialog shows.
        AppRun.server.setAvailable(false);
        slider.setProgress(3);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AppRun.server.setAvailable(true);
        // After the failure the slider must be usable again, with the loading overlay gone.
        assertTrue(slider.isEnabled());
        assertEquals(View.GONE, bandwidth.findViewById(R.id.loading_overlay).getVisibility());
    }
}
