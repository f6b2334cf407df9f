/*
 * Tests the Wi-Fi list opened from camera 1001's settings: the scan result, switching Wi-Fi off
 * and on, connecting with and without a password, forgetting networks, and an error after a
 * connect. wifiList signs in and opens the settings screen once per test, and on later calls
 * resumes that same screen. It records each list it opens in lists, so leave() can pause them all
 * before the screens are closed. The lifecycle is driven by hand through Instrumentation, pausing
 * settings while a list is over it. The server is reset before each test, and its camera record is
 * read back to check what the app changed.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.norlenex.nubo.application.M2Application;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.wifi.adapter.WifiListAdapter;

@RunWith(RobolectricTestRunner.class)
public class WifiListTest {

    /**
     * Every Wi-Fi list opened during the current test, paused in leave().
     */
    private final List<Activity> lists = new ArrayList<>();
    /**
     * Camera 1001's settings screen; null until the first wifiList call, and JUnit creates a new
     * instance for each test, so it never carries over between tests.
     */
    private Activity settings;

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void seed() {
        AppRun.server.reset();
    }

    @After
    public void leave() {
        for (Activity list : lists) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        }
        CameraSettingsTest.leaveScreens();
    }

    /**
     * Front Door's settings, once its Wi-Fi row shows the network from the status cache, and the
     * Wi-Fi list that row opens, once its scan is in.
     */
    private Activity wifiList(int networks) {
        if (settings != null) {
            // A later call comes after a list has finished, so settings is resumed first, as it
            // would be when a list on top of it closes.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
            AppRun.idle();
        } else {
            CameraSettingsTest.signIn();
            settings = CameraSettingsTest.settings(1001, 10);
            // As the zone home asks for each camera's status.
            M2Application.getStatusManager().refreshWifiStatus(1001);
            // Waits until the settings row shows HomeNet, taken from the status refreshed above.
            AppRun.waitFor(() -> CameraSettingsTest.value(settings, R.id.wifi_button).equals("HomeNet"));
        }
        Activity list = CameraSettingsTest.open(settings, R.id.wifi_button);
        lists.add(list);
        // Android pauses the settings screen while the list is over it, and resumes it after.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        // The caller passes the number of in-range networks it expects the scan to list, for
        // example 3 for the first list.
        AppRun.waitFor(() -> names(list).size() == networks);
        return list;
    }

    private static List<String> names(Activity list) {
        WifiListAdapter adapter = (WifiListAdapter) ((RecyclerView) list.findViewById(R.id.wifi_list)).getAdapter();
        List<String> names = new ArrayList<>();
        // Reads SSIDs from the adapter rather than from views, so rows that are not laid out still
        // count.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getSsid());
        }
        return names;
    }

    private static void tap(Activity list, String ssid) {
        // Idles first so the RecyclerView has bound its rows after any adapter change; the row is
        // then found by the SSID's current adapter position.
        AppRun.idle();
        ((RecyclerView) list.findViewById(R.id.wifi_list)).findViewHolderForAdapterPosition(names(list).indexOf(ssid))
                .itemView.performClick();
        AppRun.idle();
    }

    private static String connected(Activity list) {
        View row = list.findViewById(R.id.connected_network);
        // Empty string when the connected-network row is hidden.
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.network_name)).getText().toString() : "";
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void enterPassword(String password) {
        // Acts on whichever dialog is latest, so it must follow the tap that opened the password
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.connect_button).performClick();
    }

    private static void pull(View view) {
        // A down at y=10, a move to y=200 and an up at y=400 within 100 ms, all at x=50, give a
        // 390-pixel downward swipe for the pull-to-refresh layout.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    @Test
    public void theListShowsWifiTheConnectedNetworkAndTheNetworksInRangeAndPullingRescans() {
        Activity list = wifiList(3);
        assertTrue(((CompoundButton) list.findViewById(R.id.wifi_switch)).isChecked());
        assertEquals("HomeNet", connected(list));
        View row = list.findViewById(R.id.connected_network);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.signal_icon).getVisibility());
        // HomeNet has its own connected row and is not among the three networks in range.
        assertEquals(List.of("Neighbour", "CafeFree", "Office"), names(list));

        // Counts the scans so far, so the pull must cause at least one more.
        int scans = AppRun.server.requestCount("/rest/v2.2/cameras/1001/wifi/networks");
        pull(list.findViewById(R.id.pull_refresh_layout));
        AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/cameras/1001/wifi/networks") > scans);
    }

    @Test
    public void turnWifiOffAndOn() {
        Activity list = wifiList(3);
        CompoundButton wifi = list.findViewById(R.id.wifi_switch);
        wifi.performClick();
        // Waits for the switch to be enabled again and the list hidden, then checks that the
        // server's record has wifi.enabled set to false.
        AppRun.waitFor(() -> wifi.isEnabled() && list.findViewById(R.id.wifi_list).getVisibility() == View.GONE);
        assertFalse(wifi.isChecked());
        assertFalse(CameraSettingsTest.camera(1001).getAsJsonObject("wifi").get("enabled").getAsBoolean());

        wifi.performClick();
        // Turning Wi-Fi back on shows the list again with its three networks.
        AppRun.waitFor(() -> wifi.isEnabled() && list.findViewById(R.id.wifi_list).getVisibility() == View.VISIBLE
                && names(list).size() == 3);
        assertTrue(CameraSettingsTest.camera(1001).getAsJsonObject("wifi").get("enabled").getAsBoolean());
    }

    @Test
    public void aWrongPasswordShowsTheJobsMessageAndTheRightOneConnects() {
        Activity list = wifiList(3);
        tap(list, "Neighbour");
        enterPassword("wrong");
        AppRun.waitFor(() -> message().equals("Wrong password for Neighbour"));
        // Dismisses the error dialog with its positive button before the retry.
        CameraSettingsTest.confirm(DialogInterface.BUTTON_POSITIVE);

        tap(list, "Neighbour");
        enterPassword("neighbour-pass");
        // The connected row changes to Neighbour, and the server record's ssid then matches.
        AppRun.waitFor(() -> connected(list).equals("Neighbour"));
        assertEquals("Neighbour", CameraSettingsTest.camera(1001).getAsJsonObject("wifi").get("ssid").getAsString());
    }

    @Test
    public void connectToAKnownNetworkForgetItButNotTheLastKnownOne() {
        Activity list = wifiList(3);
        // Office is a known network, so tapping it asks for a confirm rather than a password; a
        // further dialog shown once connected is confirmed too.
        tap(list, "Office");
        CameraSettingsTest.confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> connected(list).equals("Office"));
        CameraSettingsTest.confirm(DialogInterface.BUTTON_POSITIVE);

        // Tapping the connected row and confirming forgets Office; the list then closes, and one
        // known configuration remains on the server.
        list.findViewById(R.id.connected_network).performClick();
        CameraSettingsTest.confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(list::isFinishing);
        assertEquals(1, CameraSettingsTest.camera(1001).getAsJsonObject("wifi").getAsJsonArray("configuration").size());

        Activity again = wifiList(4);
        // HomeNet is now the only known network, so asking to forget it through the negative
        // button gives the last-known message.
        tap(again, "HomeNet");
        CameraSettingsTest.confirm(DialogInterface.BUTTON_NEGATIVE);
        AppRun.waitFor(() -> message().equals(again.getString(R.string.CannotForgetLastKnownWifi)));
    }

    @Test
    public void aRowTappedAfterANetworkAboveItIsRemovedOpensItsOwnNetwork() {
        Activity list = wifiList(3);
        WifiListAdapter adapter = (WifiListAdapter) ((RecyclerView) list.findViewById(R.id.wifi_list)).getAdapter();
        // Removing the first item shifts the rest up by one; tap looks up Office's new position,
        // so the dialog must be Office's known-network dialog and not that of the row that used to
        // sit there.
        adapter.removeNetwork(adapter.getItem(0));
        tap(list, "Office");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && message().equals(list.getString(R.string.KnownNetwork)));
    }

    /**
     * The connect job succeeds, then the camera's Wi-Fi status cannot be read (the stand-in has
     * lost it and answers 500): the error is shown.
     */
    @Test
    public void aStatusThatFailsAfterAConnectShowsTheError() throws InterruptedException {
        Activity list = wifiList(3);
        tap(list, "Office");
        CameraSettingsTest.confirm(DialogInterface.BUTTON_POSITIVE);
        // Polls the server record directly with its own 30-second limit until the connect job has
        // set the ssid to Office.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!CameraSettingsTest.camera(1001).getAsJsonObject("wifi").get("ssid").getAsString().equals("Office")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Clearing the camera's wifi entry makes the status read after the connect fail, and the
        // error shown carries the 500 code.
        AppRun.server.updateCamera(1001, "wifi", null);
        AppRun.waitFor(() -> message().contains("500"));
    }
}
