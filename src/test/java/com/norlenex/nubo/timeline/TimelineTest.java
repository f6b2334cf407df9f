/*
 * Robolectric tests of the timeline screen against the test server in AppRun. signIn uses the
 * app's login task directly, and the tests then add recordings to the server. One test checks that
 * recordings are fetched page by page and that a second visit asks only for newer ones. The other
 * plays from a chosen recording at 2x, pauses, mutes, fetches more chunks, and starts an event at
 * its own time. The helpers read list rows through their adapters, click rows by index, and format
 * times in the camera's zone, so expected labels match what the screen shows.
 */
package com.norlenex.nubo.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenex.nubo.AppRun;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.timeline.TimelineActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.login.DemoLoginTask;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Expected day, month and clock labels are formatted in this zone, the same one used to place
     * the added recordings.
     */
    private static final String CAMERA_ZONE = "Europe/Amsterdam";

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    /**
     * Signs in through the app's login task, which also loads the account's cameras.
     */
    public static void signIn() {
        // The callback stores its result in the array; -1 means no answer yet and 0 means success.
        int[] result = {-1};
        M2Application.getAuthentication().authenticate(new DemoLoginTask("owner@nubo.example", "secret1"), r -> result[0] = r);
        AppRun.waitFor(() -> result[0] >= 0);
        assertEquals(0, result[0]);
    }

    @Test
    public void timelinePagesRecordingsThenFetchesOnlyNewerOnes() {
        signIn();
        // 10:00 three days ago, in the camera's zone.
        long threeDaysAgo = LocalDate.now(ZoneId.of(CAMERA_ZONE)).minusDays(3)
                .atTime(10, 0).atZone(ZoneId.of(CAMERA_ZONE)).toInstant().toEpochMilli();
        // 55 one-minute recordings two minutes apart: the last one starts 54 × 120,000 ms, or 108
        // minutes, after the first, so all of them fall on the same day.
        for (int i = 0; i < 55; i++) {
            AppRun.server.addRecording(1002, threeDaysAgo + i * 120_000L, threeDaysAgo + i * 120_000L + 60_000L);
        }

        Activity timeline = AppRun.launch(TimelineActivity.newIntent(RuntimeEnvironment.getApplication(), 1002));
        String busyDay = format("EEE d MMM", threeDaysAgo) + ": 55 recordings, 0 events";
        AppRun.waitFor(() -> rows(timeline, R.id.day_list).contains(busyDay));
        List<String> days = rows(timeline, R.id.day_list);
        // months head their days, newest first, from the earliest day through today
        assertEquals(format("MMMM yyyy", System.currentTimeMillis()), days.get(0));
        assertTrue(days.get(1).startsWith(format("EEE d MMM", System.currentTimeMillis()) + ": "));
        // 1560 minutes is 26 hours ago; that day must show one recording and one event.
        long seedRecording = System.currentTimeMillis() - 1560 * 60_000L;
        assertTrue(days.contains(format("EEE d MMM", seedRecording) + ": 1 recordings, 1 events"));
        // With 50 per request, as the URL checked below shows, the 55 added recordings take two
        // requests.
        assertEquals(2, AppRun.server.requestCount("/rest/v2.2/cameras/1002/recordings?"));

        long now = System.currentTimeMillis();
        // The recording added after the first visit must show on the second visit, with only one
        // more request.
        AppRun.server.addRecording(1002, now - 90_000, now - 30_000);
        Activity again = AppRun.launch(TimelineActivity.newIntent(RuntimeEnvironment.getApplication(), 1002));
        // A row ends with an en dash, its end time and " Recording".
        String newRowEnd = "–" + format("HH:mm", now - 30_000) + " Recording";
        AppRun.waitFor(() -> rows(again, R.id.item_list).stream().anyMatch(row -> row.endsWith(newRowEnd)));
        assertEquals(3, AppRun.server.requestCount("/rest/v2.2/cameras/1002/recordings?"));
        // The since=0 request was made only on the first visit, so the second visit asked for
        // newer recordings only.
        assertEquals(1, AppRun.server.requestCount("/rest/v2.2/cameras/1002/recordings?limit=50&since=0"));
    }

    @Test
    public void playsFromChosenTimeWithSpeedPauseMuteAndMoreChunks() throws Exception {
        signIn();
        Activity timeline = AppRun.launch(TimelineActivity.newIntent(RuntimeEnvironment.getApplication(), 1001));
        // the last recording of the day of a quarter of an hour ago: from there on, over ten chunks
        selectDay(timeline, System.currentTimeMillis() - 16 * 60_000L);
        List<String> items = rows(timeline, R.id.item_list);
        int lastRecording = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).endsWith(" Recording")) {
                lastRecording = i;
            }
        }
        click(timeline, R.id.item_list, lastRecording);
        TextView state = timeline.findViewById(R.id.player_state);
        play(Duration.ofSeconds(1), () -> state.getText().toString().startsWith("Playing at "));
        // The clock shown when playback starts is the reference for measuring how far playback
        // moved.
        LocalTime start = LocalTime.parse(state.getText().toString().substring("Playing at ".length()));

        // at 2x, ten seconds play twenty seconds of the recording
        timeline.findViewById(R.id.speed_button).performClick();
        assertEquals("2x", ((Button) timeline.findViewById(R.id.speed_button)).getText().toString());
        // in small steps, so that the player's own thread keeps up with the clock
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        timeline.findViewById(R.id.pause_button).performClick();
        play(Duration.ofSeconds(1), () -> state.getText().toString().startsWith("Paused at "));
        long played = Duration.between(start, LocalTime.parse(state.getText().toString().substring("Paused at ".length()))).getSeconds();
        // One second either way allows for where the steps fall around the pause.
        assertTrue("played " + played, played >= 19 && played <= 21);
        timeline.findViewById(R.id.pause_button).performClick();
        play(Duration.ofSeconds(1), () -> state.getText().toString().startsWith("Playing at "));
        timeline.findViewById(R.id.mute_button).performClick();
        assertEquals("Unmute", ((Button) timeline.findViewById(R.id.mute_button)).getText().toString());

        // at the end of the ten fetched chunks the next ones are fetched and played on
        timeline.findViewById(R.id.speed_button).performClick();
        play(Duration.ofSeconds(1), () -> AppRun.server.requestCount("/rest/v2.2/cameras/1001/recordings/chunks?") == 2
                && state.getText().toString().startsWith("Playing at "));

        // an event plays from its own time: the chunk that starts then, at its start
        selectDay(timeline, eventTime(9001));
        int event = rows(timeline, R.id.item_list).indexOf(format("HH:mm", eventTime(9001)) + " Motion");
        click(timeline, R.id.item_list, event);
        String eventAt = "Playing at " + format("HH:mm:ss", eventTime(9001));
        play(Duration.ofMillis(10), () -> state.getText().toString().equals(eventAt));
        assertEquals(1, AppRun.server.requestCount("/rest/v2.2/recordings/7003/chunks/25.mp4"));
    }

    /**
     * Waits for the day's row, then clicks the first row starting with that day label.
     */
    private static void selectDay(Activity timeline, long time) {
        String day = format("EEE d MMM", time) + ": ";
        AppRun.waitFor(() -> rows(timeline, R.id.day_list).stream().anyMatch(row -> row.startsWith(day)));
        List<String> days = rows(timeline, R.id.day_list);
        click(timeline, R.id.day_list, days.indexOf(days.stream().filter(row -> row.startsWith(day)).findFirst().get()));
    }

    /**
     * The event time comes from the app's event repository, not the server, so it matches what the
     * timeline shows.
     */
    private static long eventTime(long eventId) {
        return M2Application.getEventTypeRepository().getEvent(eventId).getTimestamp();
    }

    /**
     * Lets the player's clock run, a step at a time, until the condition holds.
     */
    private static void play(Duration step, BooleanSupplier condition) {
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        });
    }

    /**
     * Reads rows through the adapter rather than child views, so rows that are not laid out are
     * included.
     */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * The row view comes from the adapter, since the row may not be laid out; a negative position
     * from a failed indexOf fails here.
     */
    private static void click(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    private static String format(String pattern, long time) {
        // Uses the default locale, like the app's labels, with the camera's zone, so that day and
        // clock labels match the rows.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(CAMERA_ZONE));
        return format.format(new Date(time));
    }
}
