/*
 * Shows two lists of selectable filters for one zone, cameras and event types. Each change is
 * saved through FeedFilterManager and the current selection is published as a SparseArray keyed 0
 * for cameras and 1 for event types. The zone id is read from the arguments in onCreateView. Every
 * resume rebuilds the lists from the saved selections, and every pause drops the subscriptions.
 * Camera items are built off the main thread, while event types are read synchronously. Consumers
 * observe getFilterUpdates, which completes when Apply is pressed.
 */
package app.feed.filter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.mobile.core.databinding.FeedFilterBinding;
import app.common.core.ui.search.SpacingItemDecoration;
import app.mobile.core.ui.feed.adapter.CameraFilterAdapter;
import app.mobile.core.ui.feed.adapter.FilterItem;
import app.events.Camera;
import app.camera.manager.api.FeedFilterManager;
import app.log.Logger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityFeedFilterFragment extends Fragment {

    // Filter keys: 0 = cameras, 1 = event types
    private static final SparseArray<Set<String>> emptyFilters = new SparseArray<>();

    static {
        emptyFilters.put(0, Collections.<String>emptySet());
        emptyFilters.put(1, Collections.<String>emptySet());
    }

    private static final String TAG = "ActivityFeedFilterFragm";

    private FeedFilterBinding binding;

    /**
     * These two sets mirror the saved selection. loadFilters refills them, and the selection
     * handlers replace their contents.
     */
    private final Set<String> selectedCameraIds = new HashSet<>();

    private final Set<String> selectedEventTypes = new HashSet<>();

    /**
     * Reused for every publish. It holds the two live sets rather than copies, so a receiver
     * keeping it sees later changes.
     */
    private final SparseArray<Set<String>> selectionResult = new SparseArray<>();

    /**
     * A PublishSubject gives each subscriber only the values emitted after it subscribes.
     */
    private final PublishSubject<SparseArray<Set<String>>> filterSubject =
            PublishSubject.create();

    private FeedFilterManager filterStore;

    private long zoneId;

    /**
     * Cleared on pause and on Clear, which ends the subscriptions it holds.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * For example, cameras {"12"} with no event types publish {0: {"12"}, 1: {}}. When both sets
     * are empty, emptyFilters is published instead.
     */
    private void publishFilters() {
        if (selectedCameraIds.isEmpty() && selectedEventTypes.isEmpty()) {
            filterSubject.onNext(emptyFilters);
        } else {
            selectionResult.put(0, selectedCameraIds);
            selectionResult.put(1, selectedEventTypes);
            filterSubject.onNext(selectionResult);
        }
    }

    private void addItemDecorations() {
        final int filterSpacing = getResources().getDimensionPixelSize(
                R.dimen.feed_filter_item_spacing);
        // initViews runs on every resume, so the count check stops the spacing from being added
        // again each time.
        if (binding.camerasList.getItemDecorationCount() == 0) {
            binding.camerasList.addItemDecoration(new SpacingItemDecoration(filterSpacing, true));
        }
        if (binding.eventTypesList.getItemDecorationCount() == 0) {
            binding.eventTypesList.addItemDecoration(new SpacingItemDecoration(filterSpacing, true));
        }
    }

    private void setupLayoutManagers() {
        // Each list gets its own manager, because a layout manager cannot serve two RecyclerViews.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.FLEX_START);

        binding.camerasList.setLayoutManager(layoutManager);

        FlexboxLayoutManager eventLayoutManager = new FlexboxLayoutManager(getActivity());
        eventLayoutManager.setFlexDirection(FlexDirection.ROW);
        eventLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        eventLayoutManager.setAlignItems(AlignItems.FLEX_START);
        binding.eventTypesList.setLayoutManager(eventLayoutManager);
    }

    private void initViews() {
        binding.clearButton.setOnClickListener(this::onClearClicked);
        binding.applyButton.setOnClickListener(this::onApplyClicked);

        setupLayoutManagers();
        addItemDecorations();

        loadFilters();
    }

    /**
     * A camera with id 42 becomes item "42", with the label saved under key 0 for that id. It
     * starts checked if "42" is in the saved selection.
     */
    private FilterItem toCameraItem(Camera c) throws Exception {
        String cameraId = Long.toString(c.getId());
        return new FilterItem(cameraId, filterStore.getFilterLabel(0, cameraId),
                c.getThumbnail(), selectedCameraIds.contains(cameraId));
    }

    private void bindCameraAdapter(List<FilterItem> savedFilters) throws Exception {
        CameraFilterAdapter adapter = new CameraFilterAdapter(savedFilters);
        // Selection changes replace the camera set through onCamerasSelected; errors are only
        // logged.
        adapter.getSelectionChanges().subscribe
                (
                        this::onCamerasSelected,
                        throwable -> Logger.debug(TAG, "Cameras filter flowable failed", throwable)
                );
        binding.camerasList.setAdapter(adapter);
    }

    /**
     * Replaces the event-type set with the new selection, saves it under key 1, then publishes
     * both sets.
     */
    private void onEventTypesSelected(Set<String> newFilters) throws Exception {
        selectedEventTypes.clear();
        selectedEventTypes.addAll(newFilters);
        filterStore.saveSelectedFilters(zoneId, 1, selectedEventTypes);

        publishFilters();
    }

    /**
     * Disposing first stops the old adapters from feeding selections. Both keys are then saved
     * empty and an empty result is published. The reload reads the now-empty saved ids, so every
     * item shows unchecked.
     */
    private void onClearClicked(View unused) {
        disposables.clear();
        filterStore.saveSelectedFilters(zoneId, 0, Collections.emptySet());
        filterStore.saveSelectedFilters(zoneId, 1, Collections.emptySet());
        filterSubject.onNext(emptyFilters);
        loadFilters();
    }

    private void onApplyClicked(View unused) {
        // After onComplete, subscribers receive nothing more from this subject, including later
        // selections.
        filterSubject.onComplete();
    }

    private void loadFilters() {
        selectedCameraIds.clear();
        // The saved camera ids are read synchronously before the list is built, so toCameraItem
        // sees them.
        selectedCameraIds.addAll(filterStore.getFilterIds(zoneId, 0));

        // The camera list is fetched on the calling thread. Only the mapping to items runs on the
        // computation scheduler, and the adapter is bound on the main thread.
        disposables.add(Observable.fromIterable(M2Application.getDataManager()
                .getZoneCameras(zoneId))
                .map(this::toCameraItem)
                .toList()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindCameraAdapter));

        selectedEventTypes.clear();
        selectedEventTypes.addAll(filterStore.getFilterIds(zoneId, 1));
        List<FilterItem> items = new ArrayList<>();
        List<String> eventTypes = filterStore.getFilterValues(zoneId, 1);
        // Each available event type becomes an item, checked when its value is in the saved
        // selection.
        for (String eventType : eventTypes) {
            items.add(new FilterItem(eventType,
                    filterStore.getFilterLabel(1, eventType), null, selectedEventTypes.contains(eventType)));
        }

        CameraFilterAdapter adapter = new CameraFilterAdapter(items);
        disposables.add
                (
                        adapter.getSelectionChanges().subscribe(
                                this::onEventTypesSelected,
                                throwable -> Logger.debug(TAG, "Event types filter flowable failed",
                                throwable)
                        )
                );
        binding.eventTypesList.setAdapter(adapter);
        // The event-type section is hidden when the zone has no event types.
        binding.eventTypesSection.setVisibility(eventTypes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onCamerasSelected(Set<String> newFilters) throws Exception {
        selectedCameraIds.clear();
        selectedCameraIds.addAll(newFilters);
        filterStore.saveSelectedFilters(zoneId, 0, selectedCameraIds);

        publishFilters();
    }


    public ActivityFeedFilterFragment() {
    }

    /**
     * Without these arguments, zoneId stays 0.
     */
    public static ActivityFeedFilterFragment newInstance(long zoneId) {
        final Bundle args = new Bundle();
        args.putLong("ZONE_ID", zoneId);
        final ActivityFeedFilterFragment fragment = new ActivityFeedFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_activity_feed_filter, container, false);

        if (getArguments() != null) {
            zoneId = getArguments().getLong("ZONE_ID");
        }

        // Set here because initViews, run from onResume after this method, depends on it.
        filterStore = M2Application.getAppComponent().getFeedFilterManager();


        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops selection updates while the fragment is not in front; onResume rebuilds them.
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        initViews();
    }

    public Flowable<SparseArray<Set<String>>> getFilterUpdates() {
        // With LATEST, a slow consumer gets the most recent selection instead of every
        // intermediate one.
        return filterSubject.toFlowable(BackpressureStrategy.LATEST);
    }
}
