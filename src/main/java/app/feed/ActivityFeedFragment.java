/*
 * Builds a zone's activity feed as a list of day titles and event rows, filtered by the zone's
 * saved camera and type filters. Each onResume reloads the filter, starts observing cameras and
 * events, and registers for download broadcasts; onPause undoes all of these. A camera change
 * recomputes the zone's camera ids and asks the EventManager to fetch. The manager then pushes the
 * event list, which render turns into rows using the manager's day start positions. An open child
 * filter fragment pushes choices that re-render at once, and its completion removes it.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.DownloadProgress;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.camera.manager.api.FeedFilterManager;
import app.data.manager.contract.EventManager;
import app.device.StorageUtils;
import app.events.Camera;
import app.events.EventType;
import app.events.util.EventTypeHelper;
import app.feed.filter.ActivityFeedFilterFragment;
import app.log.Logger;
import app.mobile.core.ui.feed.adapter.ActivityFeedAdapter;
import camera.event.download.EventDownloader;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity feed of a zone: its cameras' events, newest first under the title of their day,
 * as the zone's saved feed filter lets through. Each event can be downloaded or deleted, alone or
 * with all events of its camera.
 */
public class ActivityFeedFragment extends Fragment implements ActivityFeedAdapter.Listener {

    private static final String TAG = "ActivityFeedFragment";
    /**
     * Argument key under which newInstance stores the zone id that onCreateView reads back.
     */
    private static final String ZONE_ID = "ZONE_ID";
    /**
     * Tag of the child filter fragment; openFilter, onResume and closeFilter all find it by this
     * tag, and openFilter uses it to avoid adding a second one.
     */
    private static final String FILTER_TAG = "feed_filter";
    /**
     * The broadcast under which EventDownloader reports progress, and its extra.
     */
    private static final String DOWNLOAD_ACTION = "Download Status Listener";
    private static final String DOWNLOAD_EXTRA = "Download Status";

    /**
     * The feed filter stores a detection type as the id of its name's string (FeedFilterManagerImpl)
     * and any other type as its display name.
     */
    private static final Map<String, Integer> DETECTION_FILTERS = new HashMap<>();

    static {
        DETECTION_FILTERS.put(EventType.VMD_DETECTED, R.string.VideoMotion);
        DETECTION_FILTERS.put(EventType.AUDIO_DETECTED, R.string.Sound);
        DETECTION_FILTERS.put(EventType.PIR_DETECTED, R.string.Infrared);
        DETECTION_FILTERS.put(EventType.OBJECT_IN_AREA_DETECTED, R.string.Object);
        // Area and tripwire events share one filter entry: both object types map to the Object
        // string id, and below both person types map to Person.
        DETECTION_FILTERS.put(EventType.OBJECT_TRIPWIRE_DETECTED, R.string.Object);
        DETECTION_FILTERS.put(EventType.PERSON_IN_AREA_DETECTED, R.string.Person);
        DETECTION_FILTERS.put(EventType.PERSON_TRIPWIRE_DETECTED, R.string.Person);
        DETECTION_FILTERS.put(EventType.DOORBELL_DETECTED, R.string.VideoDoorbell);
    }

    /**
     * Holds every subscription made while resumed; onPause clears it so none outlives the visible
     * feed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final EventManager eventManager = M2Application.getEventTypeRepository();
    private final FeedFilterManager filterManager = M2Application.getFeedFilterManager();

    private long zoneId;
    /**
     * Replaced whole, never changed in place, by onCamerasChanged, whose subscription sets no
     * scheduler, while render reads it on the main thread; volatile makes the new set visible
     * there.
     */
    private volatile Set<Long> zoneCameraIds = Collections.emptySet();
    /**
     * Camera ids as strings; an empty set means no camera filtering. typeFilter below holds
     * typeFilterValue strings, with empty likewise meaning no filtering.
     */
    private Set<String> cameraFilter = Collections.emptySet();
    private Set<String> typeFilter = Collections.emptySet();
    /**
     * The last list pushed by the EventManager, in its order; render skips null entries in it.
     */
    private List<CameraEvent> events = Collections.emptyList();

    private ActivityFeedAdapter adapter;
    private TextView emptyView;

    /**
     * Registered only between onResume and onPause, so progress sent while paused is not seen
     * here.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadProgress((DownloadProgress) intent.getSerializableExtra(DOWNLOAD_EXTRA));
        }
    };

    /**
     * The zone id goes into the arguments Bundle, which Android restores if the fragment is
     * recreated.
     */
    public static ActivityFeedFragment newInstance(long zoneId) {
        final Bundle args = new Bundle();
        args.putLong(ZONE_ID, zoneId);
        final ActivityFeedFragment fragment = new ActivityFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_activity_feed, container, false);
        zoneId = requireArguments().getLong(ZONE_ID);
        // getTimeFormat follows the device's 12 or 24 hour setting for the event times.
        adapter = new ActivityFeedAdapter(this, android.text.format.DateFormat.getTimeFormat(requireContext()));
        final RecyclerView list = view.findViewById(R.id.feed_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.feed_empty);
        view.findViewById(R.id.feed_filter_button).setOnClickListener(v -> openFilter());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter kind 0 is cameras and 1 is event types, the same keys onFilterChanged reads.
        cameraFilter = filterManager.getFilterIds(zoneId, 0);
        typeFilter = filterManager.getFilterIds(zoneId, 1);
        // While the feed shows, zone changes drop the filter's cameras that left the zone.
        filterManager.start();
        requireContext().registerReceiver(downloadReceiver, new IntentFilter(DOWNLOAD_ACTION));
        // Each change of the cameras fetches the zone's events (only newer ones after the first
        // time) and puts the cameras' current names on the events.
        disposables.add(M2Application.getCameraRepository().observeCameras()
                .subscribe(cameras -> onCamerasChanged(), error -> Logger.error(TAG, "observeCameras()::Failed", error)));
        disposables.add(eventManager.getEventsObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEvents, error -> Logger.error(TAG, "getEventsObservable()::Failed", error)));
        // A filter opened before a pause or recreation is still attached as a child; its earlier
        // subscription was cleared in onPause, so it is subscribed again here.
        final Fragment filter = getChildFragmentManager().findFragmentByTag(FILTER_TAG);
        if (filter != null) {
            subscribeFilter((ActivityFeedFilterFragment) filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear, unlike dispose, leaves the container usable for the subscriptions added on the
        // next resume.
        disposables.clear();
        // Pairs with filterManager.start in onResume.
        filterManager.stop();
        requireContext().unregisterReceiver(downloadReceiver);
    }

    private void onCamerasChanged() {
        final Set<Long> ids = new HashSet<>();
        for (Camera camera : M2Application.getCameraRepository().getZoneCameras(zoneId)) {
            ids.add(camera.getId());
        }
        // The set is built locally and assigned once, so render never sees a half-filled set.
        zoneCameraIds = ids;
        eventManager.fetchForCameras(new ArrayList<>(ids));
        eventManager.updateCameraNames();
    }

    private void onEvents(List<CameraEvent> newEvents) {
        events = newEvents;
        render();
    }

    /**
     * Walks events in order and puts a date title before the first shown event of each day, so a
     * day whose events are all filtered out gets no title. With day starts [0, 3, 5] and events 3
     * and 4 hidden, the rows are title, 0, 1, 2, title, 5, 6.
     */
    private void render() {
        final List<Integer> dayStarts;
        // EventManagerImpl rebuilds the positions under its own lock.
        synchronized (eventManager) {
            // The copy is taken inside the lock, so the loop below works on a stable list.
            dayStarts = new ArrayList<>(eventManager.getPositions());
        }
        final DateFormat dayFormat = android.text.format.DateFormat.getMediumDateFormat(requireContext());
        final List<Object> rows = new ArrayList<>();
        // -1 matches no day start, so the first shown event always gets a title.
        int shownDay = -1;
        for (int i = 0; i < events.size(); i++) {
            final CameraEvent event = events.get(i);
            if (event == null || !isShown(event)) {
                continue;
            }
            final int day = dayStartOf(dayStarts, i);
            if (day != shownDay) {
                // The title text is the date of the first shown event of that day, in the device's
                // medium date format.
                rows.add(dayFormat.format(event.getDate()));
                shownDay = day;
            }
            rows.add(event);
        }
        adapter.setRows(rows);
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The index at which the day of the event at index i starts.
     */
    private static int dayStartOf(List<Integer> dayStarts, int i) {
        // Assumes dayStarts is ascending and keeps the last start not above i. With [0, 4, 9] and
        // i = 6, start becomes 0, then 4, and 9 stops the loop, giving 4. An empty list, or one
        // whose first entry is above i, gives 0.
        int start = 0;
        for (Integer dayStart : dayStarts) {
            if (dayStart > i) {
                break;
            }
            start = dayStart;
        }
        return start;
    }

    private boolean isShown(CameraEvent event) {
        // Events of cameras outside the zone are never shown, whatever the filters hold.
        if (!zoneCameraIds.contains(event.getCameraId())) {
            return false;
        }
        // The filter stores camera ids as strings, so the event's id is converted before the
        // lookup.
        if (!cameraFilter.isEmpty() && !cameraFilter.contains(Long.toString(event.getCameraId()))) {
            return false;
        }
        return typeFilter.isEmpty() || typeFilter.contains(typeFilterValue(event));
    }

    private static String typeFilterValue(CameraEvent event) {
        // A PIR event gives R.string.Infrared's id as a decimal string; a type missing from the
        // map gives its display name instead.
        final Integer nameId = DETECTION_FILTERS.get(event.getName());
        return nameId != null ? Integer.toString(nameId) : EventTypeHelper.getDisplayName(event.getName());
    }

    private void openFilter() {
        // Does nothing while a filter is already attached.
        if (getChildFragmentManager().findFragmentByTag(FILTER_TAG) != null) {
            return;
        }
        final ActivityFeedFilterFragment filter = ActivityFeedFilterFragment.newInstance(zoneId);
        // commitNow attaches the fragment before returning, so a second tap finds it by tag and
        // the subscription below has a live fragment.
        getChildFragmentManager().beginTransaction().add(R.id.feed_filter_container, filter, FILTER_TAG).commitNow();
        subscribeFilter(filter);
    }

    /**
     * Each choice in the filter shapes the feed at once; Apply closes the filter.
     */
    private void subscribeFilter(ActivityFeedFilterFragment filter) {
        // The subscription sits in disposables, so onPause stops updates even though the fragment
        // stays attached.
        disposables.add(filter.getFilterUpdates().subscribe(this::onFilterChanged,
                error -> Logger.error(TAG, "getFilterUpdates()::Failed", error), this::closeFilter));
    }

    private void onFilterChanged(SparseArray<Set<String>> filters) {
        // Copies into new sets, so the feed keeps its own sets apart from the filter's.
        cameraFilter = new HashSet<>(filters.get(0));
        typeFilter = new HashSet<>(filters.get(1));
        render();
    }

    private void closeFilter() {
        final Fragment filter = getChildFragmentManager().findFragmentByTag(FILTER_TAG);
        if (filter != null) {
            getChildFragmentManager().beginTransaction().remove(filter).commit();
        }
    }

    @Override
    public void onDownload(CameraEvent event) {
        // Passes the application context, which outlives this fragment, so the download is not
        // tied to it.
        new EventDownloader(requireContext().getApplicationContext(), event).startDownload();
    }

    /**
     * EventDownloader keeps the progress on the event itself; a finished download is marked on
     * the event with the path of its file.
     */
    private void onDownloadProgress(DownloadProgress progress) {
        // May be null if the manager no longer holds the event; a Completed state then marks
        // nothing.
        final CameraEvent event = eventManager.getEvent(progress.getEventId());
        switch (progress.getState()) {
            case Completed:
                if (event != null) {
                    // The saved file is expected at the app storage folder plus the event's file
                    // name.
                    event.setFilePath(new File(StorageUtils.getAppStorageDir(requireContext()), event.getFileName()).getPath());
                    eventManager.updateDownloadedEvents(Collections.singletonList(event));
                }
                break;
            case Error:
                // Falls back to a generic error text when the progress carries no message.
                Toast.makeText(requireContext(), progress.getMessage() != null ? progress.getMessage()
                        : getString(R.string.AnErrorOccuredPleaseTryAgain), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Redraws on every progress update, whatever its state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(CameraEvent event) {
        // The event leaves the local list only after the server confirms, on the main thread; a
        // failure leaves the feed as it was and shows a toast.
        disposables.add(M2Application.getEventsRepository().deleteEvent(event.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> eventManager.deleteEvent(event.getId()), this::onDeleteFailed));
    }

    @Override
    public void onDeleteCameraEvents(CameraEvent event) {
        // The id is taken now, so the confirm action uses it rather than reading the event again
        // later.
        final long cameraId = event.getCameraId();
        // Deletes all the camera's events only if the user confirms the dialog; cancelling sends
        // no request.
        new AlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.DeleteCameraEventsQuestion, event.getCameraName()))
                .setPositiveButton(getString(R.string.Delete))
                .setPositiveAction(() -> disposables.add(M2Application.getEventsRepository().deleteCameraEvents(cameraId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> eventManager.deleteEventsForCamera(cameraId), this::onDeleteFailed)))
                .build()
                .show();
    }

    private void onDeleteFailed(Throwable error) {
        Logger.error(TAG, "delete()::Failed", error);
        Toast.makeText(requireContext(), R.string.AnErrorOccuredPleaseTryAgain, Toast.LENGTH_SHORT).show();
    }
}
