/*
 * Robolectric tests of a zone's activity feed. Each test resets the local server, signs in to the
 * dashboard and waits until rights, event types and the zone's two cameras are loaded. Feed tests
 * then open the zone's second tab and read the list's laid-out rows as strings: day headers in
 * brackets, events as "type / camera · location". This lets whole lists be compared at once. One
 * test drives the event repository directly to check fetch rules. The others go through the feed
 * for filtering, deletion, renames and clip downloads.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.DownloadProgress;
import com.norlenex.nubo.data.model.events.CameraEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.camera.manager.EventManagerImpl;
import app.data.model.rights.UserRightsConfiguration;
import app.device.StorageUtils;
import camera.event.download.EventDownloader.DownloadState;

/**
 * The activity feed of the zone "Home" (cameras Front Door and Garden): the zone screen's second
 * tab, after logging in to the cloud stand-in and tapping the zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ActivityFeedTest {

    /**
     * Zone id of the zone named Home.
     */
    private static final long HOME = 10;
    /**
     * The zone's events, newest first, in the form rows renders them.
     */
    private static final String[] HOME_EVENTS = {
            "Motion / Front Door · Amsterdam", "Person / Front Door · Amsterdam", "Camera offline / Garden · Amsterdam",
            "Sound / Front Door · Amsterdam", "Doorbell / Front Door · Amsterdam", "Heat / Garden · Amsterdam",
            "Motion / Front Door · Amsterdam"};

    private Activity zones;

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void login() {
        // Reset so that each test starts from the same server events.
        AppRun.server.reset();
        zones = SignInTest.loginToDashboard();
        // The feed's content depends on all of these, so the test waits for them. Without the wait
        // the feed could open with too few rows.
        AppRun.waitFor(() -> M2Application.getUserRightsManager().getRights().hasViewAccess()
                && !M2Application.getEventTypes().isEmpty() && !M2Application.getEventTypeRepository().getEventTypes().isEmpty()
                && M2Application.getCameraRepository().getZoneCameras(HOME).size() == 2);
    }

    private FragmentActivity openFeed() {
        FragmentActivity home = (FragmentActivity) ZoneHomeTest.openZone(zones, "Home");
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(1);
        AppRun.idle();
        return home;
    }

    /**
     * The feed's rows: "[day]" titles and "type / camera · location" events.
     */
    private static List<String> rows(FragmentActivity feed) {
        // Only laid-out children are read; the class's tall screen qualifier lets the whole feed
        // lay out at once.
        RecyclerView list = feed.findViewById(R.id.feed_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.event_title);
            // A row without an event title is a day header, which is itself a text view.
            rows.add(title == null ? "[" + ((TextView) row).getText() + "]"
                    : title.getText() + " / " + ((TextView) row.findViewById(R.id.event_camera)).getText());
        }
        return rows;
    }

    private static List<String> events(FragmentActivity feed) {
        List<String> events = new ArrayList<>(rows(feed));
        // Keeps only the events by dropping the bracketed day headers.
        events.removeIf(row -> row.startsWith("["));
        return events;
    }

    private static View row(FragmentActivity feed, String event) {
        RecyclerView list = feed.findViewById(R.id.feed_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.event_title);
            if (title != null && (title.getText() + " / " + ((TextView) list.getChildAt(i)
                    .findViewById(R.id.event_camera)).getText()).equals(event)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the rows that were seen, to show what was on screen.
        throw new AssertionError("no row " + event + " in " + rows(feed));
    }

    private static String day(long eventId) {
        // Built like a header row from the server's timestamp, so the expected headers follow the
        // device's date format.
        return "[" + android.text.format.DateFormat.getMediumDateFormat(RuntimeEnvironment.getApplication())
                .format(new Date(AppRun.server.event(eventId).get("timestamp").getAsLong())) + "]";
    }

    private static TextView chip(FragmentActivity feed, int list, String label) {
        RecyclerView chips = feed.findViewById(list);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(label)) {
                return (TextView) chips.getChildAt(i);
            }
        }
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void feedListsTheZonesEventsNewestFirstUnderTheirDays() {
        FragmentActivity feed = openFeed();
        // Events load asynchronously, so the test waits for all seven.
        AppRun.waitFor(() -> events(feed).size() == 7);
        assertEquals(Arrays.asList(HOME_EVENTS), events(feed));
        List<String> expected = new ArrayList<>();
        // Server ids of HOME_EVENTS, in the same order.
        long[] ids = {9001, 9002, 9011, 9003, 9004, 9012, 9005};
        for (int i = 0; i < ids.length; i++) {
            // A header goes before the first event and wherever the day changes. If 9001 and 9002
            // share a day, only one header comes before the two of them.
            if (i == 0 || !day(ids[i]).equals(day(ids[i - 1]))) {
                expected.add(day(ids[i]));
            }
            expected.add(HOME_EVENTS[i]);
        }
        assertEquals(expected, rows(feed));
    }

    /**
     * Drops deleted, future (more than 5 s) and unknown cameras' events; pages of 200 through the
     * Link header; later fetches ask only for newer events; no view rights, no events.
     */
    @Test
    public void eventRules() {
        EventManagerImpl events = M2Application.getEventTypeRepository();
        UserRightsConfiguration rights = M2Application.getUserRightsManager().getRights();
        // An empty rights configuration gives no view rights, so the fetch sends no request at
        // all.
        M2Application.getUserRightsManager().setConfiguration(new UserRightsConfiguration());
        events.fetchForCameras(Arrays.asList(1001L, 1002L, 1003L));
        assertEquals(0, AppRun.server.requestCount("/rest/v2.2/events"));

        M2Application.getUserRightsManager().setConfiguration(rights);
        for (int i = 0; i < 200; i++) {
            // Adds 200 more events for one camera, so that camera's events no longer fit in one
            // page.
            AppRun.server.addEvent(1002, "pirDetected", 3000);
        }
        // Removing the camera makes its events those of an unknown camera.
        M2Application.getCameraRepository().removeCamera(1003);
        events.fetchForCameras(Arrays.asList(1001L, 1002L, 1003L));
        AppRun.waitFor(() -> !events.isFetchingFor(Arrays.asList(1001L, 1002L, 1003L)));
        List<CameraEvent> all = events.getEventsObservable().blockingFirst();
        // Five of the original events are kept, plus 202 from camera 1002.
        assertEquals(5 + 202, all.size());
        // Camera 1002 takes two requests: a first page of 200, then the rest through the Link
        // header.
        assertEquals(2, AppRun.server.requestCount("/rest/v2.2/events?limit=200&cameraIds=1002"));
        for (long dropped : new long[]{9006, 9007, 9021}) {
            assertEquals(null, events.getEvent(dropped));
        }
        assertEquals("Front Door", events.getEvent(9001).getCameraName());
        assertEquals("Amsterdam", events.getEvent(9012).getLocationName());
        List<Integer> dayStarts = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            // Events are ordered newest first; equal timestamps are allowed.
            assertTrue(i == 0 || all.get(i - 1).getTimestamp() >= all.get(i).getTimestamp());
            if (i == 0 || !all.get(i).getDay().equals(all.get(i - 1).getDay())) {
                dayStarts.add(i);
            }
        }
        // Positions are the indexes where a new day starts in the sorted list.
        assertEquals(dayStarts, events.getPositions());

        long newer = AppRun.server.addEvent(1002, "vmdDetected", 0);
        events.fetchForCameras(Arrays.asList(1002L));
        AppRun.waitFor(() -> events.getEvent(newer) != null && !events.isFetchingFor(Arrays.asList(1002L)));
        // The later fetch adds only one request and one event, so it asked only for newer events
        // and did not reload every page.
        assertEquals(3, AppRun.server.requestCount("/rest/v2.2/events?limit=200&cameraIds=1002"));
        assertEquals(5 + 203, events.getEventsObservable().blockingFirst().size());
    }

    @Test
    public void filterByCameraAndTypeIsKeptForTheZone() {
        FragmentActivity feed = openFeed();
        AppRun.waitFor(() -> events(feed).size() == 7);
        feed.findViewById(R.id.feed_filter_button).performClick();
        AppRun.idle();
        RecyclerView cameras = feed.findViewById(R.id.cameras_list);
        // One chip appears for each camera of the zone.
        assertEquals(2, cameras.getChildCount());
        chip(feed, R.id.cameras_list, "Front Door");
        chip(feed, R.id.cameras_list, "Garden").performClick();
        AppRun.idle();
        // The list narrows at once, while the panel is still open and before Apply is pressed.
        assertEquals(Arrays.asList("Camera offline / Garden · Amsterdam", "Heat / Garden · Amsterdam"), events(feed));
        chip(feed, R.id.event_types_list, "Camera offline").performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("Camera offline / Garden · Amsterdam"), events(feed));
        feed.findViewById(R.id.apply_button).performClick();
        AppRun.idle();
        // Apply closes the filter panel.
        assertEquals(null, feed.findViewById(R.id.apply_button));

        // The filter outlives the activity: the reopened feed still shows it and marks Garden as
        // selected.
        feed.finish();
        FragmentActivity reopened = openFeed();
        AppRun.waitFor(() -> !events(reopened).isEmpty());
        assertEquals(Arrays.asList("Camera offline / Garden · Amsterdam"), events(reopened));
        reopened.findViewById(R.id.feed_filter_button).performClick();
        AppRun.idle();
        assertTrue(chip(reopened, R.id.cameras_list, "Garden").isSelected());
        // Clear brings back all seven events.
        reopened.findViewById(R.id.clear_button).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList(HOME_EVENTS), events(reopened));
    }

    @Test
    public void deleteAnEventAndAllEventsOfACameraAndSeeARename() {
        FragmentActivity feed = openFeed();
        AppRun.waitFor(() -> events(feed).size() == 7);
        // Deleting one event removes its row and marks it deleted on the server.
        row(feed, "Sound / Front Door · Amsterdam").findViewById(R.id.event_delete).performClick();
        AppRun.waitFor(() -> events(feed).size() == 6);
        assertFalse(events(feed).contains("Sound / Front Door · Amsterdam"));
        assertTrue(AppRun.server.event(9003).get("deleted").getAsBoolean());

        // Deleting a camera's events needs the dialog's positive button. Both Garden rows then go,
        // taking the count from 6 to 4.
        row(feed, "Heat / Garden · Amsterdam").findViewById(R.id.event_delete_camera).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> events(feed).size() == 4);
        assertFalse(events(feed).toString().contains("Garden"));
        assertTrue(AppRun.server.event(9011).get("deleted").getAsBoolean());

        // The rename is made in the repository; after a refresh the newest event shows the new
        // name.
        M2Application.getCameraRepository().getCamera(1001).setName("Porch");
        M2Application.getCameraRepository().refreshCameras();
        AppRun.waitFor(() -> events(feed).get(0).equals("Motion / Porch · Amsterdam"));
    }

    @Test
    public void downloadAnEventsClipToTheMediaFolder() throws Exception {
        FragmentActivity feed = openFeed();
        AppRun.waitFor(() -> events(feed).size() == 7);
        Button download = row(feed, HOME_EVENTS[0]).findViewById(R.id.event_download);
        // The button label follows the clip's download state.
        assertEquals("Download", download.getText().toString());
        download.performClick();
        AppRun.waitFor(() -> ((Button) row(feed, HOME_EVENTS[0]).findViewById(R.id.event_download))
                .getText().toString().equals("Downloaded"));

        File clip = new File(StorageUtils.getAppStorageDir(feed), "event_9001.mp4");
        // The whole clip, 64 KiB, is saved, and its path is recorded on the event.
        assertEquals(64 * 1024, Files.readAllBytes(clip.toPath()).length);
        CameraEvent event = M2Application.getEventTypeRepository().getEvent(9001);
        assertEquals(clip.getPath(), event.getFilePath());
        List<DownloadState> states = new ArrayList<>();
        // Broadcasts with this action carry the progress; the first must report downloading and
        // the last completed.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("Download Status Listener".equals(sent.getAction())) {
                states.add(((DownloadProgress) sent.getSerializableExtra("Download Status")).getState());
            }
        }
        assertEquals(DownloadState.Downloading, states.get(0));
        assertEquals(DownloadState.Completed, states.get(states.size() - 1));
        NotificationManager notifications = (NotificationManager) feed.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification is keyed by event id and has an intent to open when tapped.
        assertTrue(shadowOf(notifications).getNotification(9001).contentIntent != null);

        row(feed, HOME_EVENTS[2]).findViewById(R.id.event_download).performClick();
        // An event without a recording gets a toast, and no file is written.
        AppRun.waitFor(() -> "This event has no recording to download.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(StorageUtils.getAppStorageDir(feed), "event_9011.mp4").exists());

        // A clip sent without a content length is completed once, when all of it is in.
        AppRun.server.chunkedRecordings = true;
        row(feed, HOME_EVENTS[1]).findViewById(R.id.event_download).performClick();
        AppRun.waitFor(() -> ((Button) row(feed, HOME_EVENTS[1]).findViewById(R.id.event_download))
                .getText().toString().equals("Downloaded"));
        List<DownloadProgress> completed = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            DownloadProgress progress = "Download Status Listener".equals(sent.getAction())
                    ? (DownloadProgress) sent.getSerializableExtra("Download Status") : null;
            // Only completed reports for event 9002 are counted; there must be exactly one, at
            // progress 100.
            if (progress != null && progress.getEventId() == 9002 && progress.getState() == DownloadState.Completed) {
                completed.add(progress);
            }
        }
        assertEquals(1, completed.size());
        assertEquals(100, completed.get(0).getProgress());
        assertEquals(64 * 1024, new File(StorageUtils.getAppStorageDir(feed), "event_9002.mp4").length());
    }
}
