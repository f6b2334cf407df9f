/*
 * Builds a timeline screen for one camera from two reactive streams and a video player. Recordings
 * and events arrive separately; each replaces its field and calls updateModel. updateModel merges
 * both into a TimelineModel in the camera's time zone, picks the newest day until the user chooses
 * one, and rebuilds the day and item lists. Tapping an item loads a stream item for that time and
 * plays it on the SurfaceView's surface from the tapped moment. Pause, speed and mute live in
 * fields and are applied to each new player.
 */
package com.norlenex.nubo.feature.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.data.model.recording.Recording;
import app.events.Camera;
import app.events.util.EventTypeHelper;
import app.library.timeline.model.DayItem;
import app.library.timeline.model.RecordingItem;
import app.library.timeline.util.CalendarUtils;
import app.media.MediaClient;
import app.media.exo.ExoMediaClient;
import app.media.playback.state.PlayerState;
import app.streamer.StreamerItemDecorator;
import app.timeline.EventItem;
import app.timeline.TimelineModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import shared.mobile.app.feature.summary.args.DailySummaryArgs;

/**
 * A camera's recordings and events by month and day, in the camera's time zone; a recording or an
 * event plays from its time.
 */
public class TimelineActivity extends AppCompatActivity implements MediaClient.StreamListener, SurfaceHolder.Callback {

    private static final String CAMERA_ID = "CAMERA_ID";
    /**
     * Playback rates cycled by nextSpeed; speedIndex picks one, and that rate is applied to each
     * new player.
     */
    private static final int[] SPEEDS = {1, 2, 4};

    /**
     * Holds both data subscriptions and every recording load; onDestroy clears them all.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Backing lists of the two adapters. They are cleared and refilled in place, and then the
     * adapters are told to redraw.
     */
    private final List<Row> dayRows = new ArrayList<>();
    private final List<Row> itemRows = new ArrayList<>();
    private long cameraId;
    private String timeZone;
    private TimelineModel model;
    /**
     * Both lists start empty, so whichever stream emits first can already build the model.
     */
    private List<EventItem> eventItems = Collections.emptyList();
    private List<RecordingItem> recordingItems = Collections.emptyList();
    /**
     * Start time of the shown day, or -1 for none; showItems lists nothing while it is negative.
     */
    private long selectedDay = -1;
    /**
     * Set once the user taps a day. After that, new data no longer moves the selection to the
     * newest day.
     */
    private boolean dayChosen;
    private ArrayAdapter<Row> dayAdapter;
    private ArrayAdapter<Row> itemAdapter;
    private TextView stateText;
    private Button pauseButton;
    private Button speedButton;
    private Button muteButton;
    private Surface surface;
    private ExoMediaClient mediaClient;
    /**
     * The item being played; its start turns the player position into a clock time.
     */
    private StreamerItemDecorator playingItem;
    private boolean paused;
    private boolean muted;
    private int speedIndex;

    public static Intent newIntent(Context context, long cameraId) {
        return new Intent(context, TimelineActivity.class).putExtra(CAMERA_ID, cameraId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        cameraId = getIntent().getLongExtra(CAMERA_ID, -1);
        Camera camera = M2Application.getCameraRepository().getCamera(cameraId);
        // Without a camera in the repository the screen closes at once, with no views wired and no
        // subscriptions made.
        if (camera == null) {
            finish();
            return;
        }
        setTitle(camera.getName());
        // Dates are formatted and days are cut in this zone; a camera without one uses the
        // device's zone.
        timeZone = camera.getTimezone() != null ? camera.getTimezone() : TimeZone.getDefault().getID();

        stateText = findViewById(R.id.player_state);
        pauseButton = findViewById(R.id.pause_button);
        speedButton = findViewById(R.id.speed_button);
        muteButton = findViewById(R.id.mute_button);
        speedButton.setText(getString(R.string.TimelineSpeed, SPEEDS[speedIndex]));
        pauseButton.setOnClickListener(v -> togglePause());
        speedButton.setOnClickListener(v -> nextSpeed());
        muteButton.setOnClickListener(v -> toggleMute());
        ((SurfaceView) findViewById(R.id.video_view)).getHolder().addCallback(this);

        ListView dayList = findViewById(R.id.day_list);
        dayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dayRows);
        dayList.setAdapter(dayAdapter);
        // Month header rows carry time -1, which selectDay ignores.
        dayList.setOnItemClickListener((parent, view, position, id) -> selectDay(dayRows.get(position).time));
        ListView itemList = findViewById(R.id.item_list);
        itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemRows);
        itemList.setAdapter(itemAdapter);
        // Plays from the row's time, which for a recording is its start clipped to the shown day.
        itemList.setOnItemClickListener((parent, view, position, id) -> playFrom(itemRows.get(position).time));

        // Each emission becomes plain start/end items before it switches to the main thread and
        // updates the model.
        disposables.add(M2Application.getRecordingManager().observeRecordings(cameraId)
                .map(TimelineActivity::toRecordingItems)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    recordingItems = items;
                    updateModel();
                }));
        // Events are filtered to this camera and sorted before they reach the main thread.
        disposables.add(M2Application.getEventTypeRepository().getEventsObservable()
                .map(this::toEventItems)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    eventItems = items;
                    updateModel();
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks for fresh data, which arrives through the subscriptions made in
        // onCreate.
        M2Application.getRecordingManager().fetch(cameraId);
        M2Application.getEventTypeRepository().fetchForCameras(Collections.singletonList(cameraId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the data streams and any pending recording load, then frees the player.
        disposables.clear();
        releasePlayer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timeline, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.daily_summary) {
            startActivity(new DailySummaryArgs(cameraId, System.currentTimeMillis()).toIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept for the next player; startPlayer passes whatever surface is current at that moment.
        surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is released along with the surface it draws on, so playing again needs a new
        // tap.
        releasePlayer();
        surface = null;
    }

    @Override
    public void onStateChanged(PlayerState state) {
        runOnUiThread(() -> {
            String position = "";
            if (mediaClient != null && state != PlayerState.Error) {
                // The position is the item start plus the player's seconds, shown in camera time:
                // a start of 10:00:00 plus 90 s reads 10:01:30. No position is shown without a
                // player or on Error.
                position = timeFormat("HH:mm:ss").format(
                        new Date(playingItem.getStartTimestampMs() + mediaClient.getPositionSeconds() * 1000));
            }
            stateText.setText(getString(R.string.TimelinePlayerState, state.name(), position));
        });
    }

    private void updateModel() {
        TimelineModel update = new TimelineModel(eventItems, recordingItems, timeZone);
        // The first update creates the model; later ones are merged into it with updateFrom.
        if (model == null) {
            model = update;
        } else {
            model.updateFrom(update);
        }
        // Until a day is chosen, the newest day with a recording or an event is shown.
        if (!dayChosen) {
            for (DayItem day : model.getDays()) {
                // selectedDay starts at -1, so any day's time replaces it, and the latest day
                // wins.
                selectedDay = Math.max(selectedDay, day.getDate().getTime());
            }
        }
        showDays();
        showItems();
    }

    /**
     * Each month, newest first, followed by its days with their counts.
     */
    private void showDays() {
        dayRows.clear();
        DateFormat monthFormat = timeFormat("MMMM yyyy");
        DateFormat dayFormat = timeFormat("EEE d MMM");
        // Copies are reversed, so the newest months and days come first while the model's own
        // lists keep their order.
        List<Date> months = new ArrayList<>(model.getMonthList());
        List<Date> days = new ArrayList<>(model.getTotalDayList());
        Collections.reverse(months);
        Collections.reverse(days);
        for (Date month : months) {
            dayRows.add(new Row(monthFormat.format(month), -1));
            for (Date day : days) {
                // A day belongs to a month when both format to the same month and year in the
                // camera's zone.
                if (monthFormat.format(day).equals(monthFormat.format(month))) {
                    long start = day.getTime();
                    long end = nextDay(start);
                    int recordings = 0;
                    for (RecordingItem recording : model.getRecordingList()) {
                        // A recording counts on every day it overlaps, so one from 23:30 to 00:30
                        // counts on both days.
                        if (recording.getStartTime() < end && recording.getEndTime() > start) {
                            recordings++;
                        }
                    }
                    // Counts the events keyed from the day's start up to the next day's start.
                    int events = model.getEventTree().subMap(start, end).size();
                    dayRows.add(new Row(getString(R.string.TimelineDay, dayFormat.format(day), recordings, events), start));
                }
            }
        }
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * The chosen day's recordings and events in time order.
     */
    private void showItems() {
        itemRows.clear();
        // The item list stays empty until some day has been picked or chosen.
        if (selectedDay >= 0) {
            long end = nextDay(selectedDay);
            DateFormat clock = timeFormat("HH:mm");
            List<Row> rows = new ArrayList<>();
            for (RecordingItem recording : model.getRecordingList()) {
                if (recording.getStartTime() < end && recording.getEndTime() > selectedDay) {
                    // A recording begun the day before is listed and played from the day's start,
                    // so 23:30–00:30 lists as 00:00–00:30. Its end is not clipped.
                    long from = Math.max(recording.getStartTime(), selectedDay);
                    rows.add(new Row(clock.format(new Date(from)) + "–" + clock.format(new Date(recording.getEndTime()))
                            + " " + getString(R.string.Recording), from));
                }
            }
            for (EventItem event : model.getEventTree().subMap(selectedDay, end).values()) {
                rows.add(new Row(clock.format(new Date(event.getTimestamp())) + " "
                        + EventTypeHelper.getDisplayName(event.getName()), event.getTimestamp()));
            }
            // Recordings and events are merged into one list ordered by time.
            Collections.sort(rows, (a, b) -> Long.compare(a.time, b.time));
            itemRows.addAll(rows);
        }
        itemAdapter.notifyDataSetChanged();
    }

    private void selectDay(long day) {
        // Negative times come from month headers and change nothing.
        if (day >= 0) {
            selectedDay = day;
            dayChosen = true;
            showItems();
        }
    }

    private void playFrom(long time) {
        // Any current player is released before the next item loads. A failed load shows the Error
        // state.
        releasePlayer();
        disposables.add(StreamerItemDecorator.load(M2Application.getApiClient().getRecordingService(), cameraId, time)
                .subscribe(item -> startPlayer(item, time), error -> onStateChanged(PlayerState.Error)));
    }

    private void startPlayer(StreamerItemDecorator item, long time) {
        // An item with no chunks shows the Ended state instead of starting a player.
        if (item.getChunkUrls().isEmpty()) {
            onStateChanged(PlayerState.Ended);
            return;
        }
        playingItem = item;
        mediaClient = new ExoMediaClient(this, surface, item, this);
        // Seeks to the tapped time's offset within the item, in milliseconds and never negative:
        // tapping 10:05 in an item from 10:00 seeks to 300000.
        mediaClient.seekTo(Math.max(0, time - item.getStartTimestampMs()));
        // Speed and mute chosen earlier carry over to each new player, while pause is reset to
        // playing.
        mediaClient.setRate(SPEEDS[speedIndex]);
        mediaClient.muteAudio(muted);
        paused = false;
        pauseButton.setText(R.string.Pause);
        mediaClient.play();
    }

    private void releasePlayer() {
        if (mediaClient != null) {
            mediaClient.release();
            mediaClient = null;
        }
    }

    private void togglePause() {
        // Without a player, a tap changes nothing, not even the button text.
        if (mediaClient != null) {
            paused = !paused;
            if (paused) {
                mediaClient.pause();
            } else {
                mediaClient.resume();
            }
            pauseButton.setText(paused ? R.string.Resume : R.string.Pause);
        }
    }

    private void nextSpeed() {
        // Cycles 1x, 2x, 4x and back to 1x: index 2 becomes (2 + 1) % 3 = 0.
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        speedButton.setText(getString(R.string.TimelineSpeed, SPEEDS[speedIndex]));
        if (mediaClient != null) {
            mediaClient.setRate(SPEEDS[speedIndex]);
        }
    }

    private void toggleMute() {
        // The mute choice is kept even without a player, and startPlayer applies it to the next
        // one.
        muted = !muted;
        muteButton.setText(muted ? R.string.Unmute : R.string.Mute);
        if (mediaClient != null) {
            mediaClient.muteAudio(muted);
        }
    }

    private long nextDay(long dayStart) {
        // Adds one calendar day in the camera's zone rather than 24 hours, so a day across a
        // daylight-saving change can be 23 or 25 hours long.
        Calendar calendar = CalendarUtils.setTime(Calendar.getInstance(TimeZone.getTimeZone(timeZone)), dayStart);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private DateFormat timeFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Every label formats in the camera's zone, not the device's.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format;
    }

    private static List<RecordingItem> toRecordingItems(List<Recording> recordings) {
        List<RecordingItem> items = new ArrayList<>();
        for (Recording recording : recordings) {
            // Only the start and end times are kept.
            items.add(new RecordingItem(recording.getStartTime(), recording.getEndTime()));
        }
        return items;
    }

    /**
     * The camera's events, newest first, as the model takes them.
     */
    private List<EventItem> toEventItems(List<CameraEvent> events) {
        List<EventItem> items = new ArrayList<>();
        for (CameraEvent event : events) {
            // Drops null entries and events of other cameras.
            if (event != null && event.getCameraId() == cameraId) {
                items.add(new EventItem(event.getTimestamp(), event.getName()));
            }
        }
        Collections.sort(items, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return items;
    }

    /**
     * A line of a list; a month's title has no time.
     */
    private static final class Row {

        final String label;
        final long time;

        Row(String label, long time) {
            this.label = label;
            this.time = time;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text for each row.
            return label;
        }
    }
}
