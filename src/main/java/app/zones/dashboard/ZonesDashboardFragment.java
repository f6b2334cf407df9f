/*
 * Builds the zones dashboard list from the latest zones and cameras, lets the user delete an empty
 * zone by swiping its row with a timed undo, and filters the list by a text query. On each resume
 * the fragment subscribes to swipes, combined model updates, adapter selection and change events,
 * and upgradable cameras; all these subscriptions go into one CompositeDisposable that is cleared
 * on pause. Incoming data is debounced, hidden zones are dropped, and the result is stored as the
 * current model before it is pushed to the adapter. A swiped zone is removed from the adapter at
 * once, kept in a deque while its snackbar shows, and deleted through the zone manager only when
 * the snackbar closes without its action; a failed or refused delete puts it back.
 */
package app.zones.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.klinker.android.peekview.PeekViewActivity;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.feature.common.widgets.AnimatedImageView;

import lib.core.thread.BackgroundRunner;
import app.log.Logger;
import app.camera.manager.CameraContract.CameraManager;
import app.camera.manager.api.CameraController;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.events.Camera;
import app.zones.dashboard.list.SwipeCallback;
import app.zones.dashboard.list.ZonesAdapter;
import app.zones.dashboard.model.DashboardModel;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.util.ThreadUtils;
import shared.mobile.app.navigation.Navigator;
import app.device.ColorResolver;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ZonesDashboardFragment extends Fragment {

  private static final String TAG = "ZonesDashboardFragment";

  /**
   * Quiet period applied to zone emissions and to combined models, so a burst of updates within
   * 500 ms yields only its last value.
   */
  public static final int DEBOUNCE_MS = 500;

  private AnimatedImageView loadingView;
  private TextView noResultsText;
  private ZoneManager zoneRepository;
  private CameraManager cameraStore;
  private CameraController upgradeManager;
  private FirmwareUpgradeManager firmwareUpgradeManager;

  /**
   * Zone ids mapped to a hidden flag; the same instance is handed to the adapter, and ids with no
   * entry count as visible.
   */
  private LongSparseArray<Boolean> hiddenZones;
  private DashboardModel model;
  private ZonesAdapter adapter;
  private Dialog zoneNotEmptyDialog;
  private Dialog errorDialog;
  /**
   * Re-emits adapter zone changes and single-camera zones for cameras whose upgrade has started;
   * outside subscribers keep it across pause and resume because only the upstream subscriptions
   * are cleared.
   */
  private PublishSubject<Zone> zoneChanges = PublishSubject.create();
  private final PublishSubject<Zone> zoneSelections = PublishSubject.create();
  private final CompositeDisposable disposables = new CompositeDisposable();
  private ItemTouchHelper itemTouchHelper;

  private SwipeCallback
      swipeCallback;
  /**
   * Zones swiped away whose snackbar has not yet closed; the undo action and the snackbar callback
   * both remove entries from it.
   */
  private Deque<Zone> pendingDeletes = new LinkedBlockingDeque<>();
  /**
   * While true, combined model updates still replace the stored model but are not pushed to the
   * adapter, so a filtered list stays on screen.
   */
  private boolean filtering;
  private View rootView;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    zoneRepository = M2Application.getZoneManager();
    cameraStore = M2Application.getCameraManager();
    model = new DashboardModel(Collections.emptyList());
    hiddenZones = new LongSparseArray<>();
    firmwareUpgradeManager = M2Application.getManagers().getFirmwareUpgradeManager();
    upgradeManager = M2Application.getManagers().getCameraController();
    // No drag directions and right swipes only.
    swipeCallback = new SwipeCallback(0, ItemTouchHelper.RIGHT);
    itemTouchHelper = new ItemTouchHelper(swipeCallback);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view and adapter are built once and reused if the view is requested again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_zones_dashboard, container, false);
      initViews(rootView);
    }
    return rootView;
  }

  @Override public void onPause() {
    super.onPause();
    if (adapter != null) {
      adapter.release();
    }
    // clear() disposes the current subscriptions but leaves the container usable, so onResume can
    // add new ones.
    disposables.clear();
  }

  @Override public void onResume() {
    super.onResume();

    disposables.add(subscribeSwipes());
    disposables.add(subscribeModels());
    disposables.add(subscribeZoneSelections());

    // Adapter change events are forwarded only after the views have created the adapter.
    if (adapter != null) {
      disposables.add(subscribeZoneChanges());
    }

    checkUpgradableCameras();
  }

  public Observable<Zone> getZoneChanges() {
    return zoneChanges;
  }

  public PublishSubject<Zone> getZoneSelections() {
    return zoneSelections;
  }

  public DashboardModel getModel() {
    return model;
  }

  private void initViews(View rootView) {
    loadingView = rootView.findViewById(R.id.loading_view);
    loadingView.startAnimating();
    noResultsText = rootView.findViewById(R.id.text_no_results);
    adapter = new ZonesAdapter((PeekViewActivity) getActivity(), hiddenZones);
    adapter.setHasStableIds(true);
    RecyclerView rv = rootView.findViewById(R.id.recycler_view_zones_home);
    rv.setAdapter(adapter);
    if (M2Application.getManagers().getSettingsManager().isOptionEnabled()) {
      itemTouchHelper.attachToRecyclerView(rv);
    }
  }

  public void filter(final String query) {
    // Filters a copy of the current model on an I/O thread so the stored model keeps every zone,
    // then hands the result to the main thread.
    disposables.add(Observable.just(model.clone())
        .map(zoneDashboardModel -> zoneDashboardModel.filter(query))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(filtered -> onFilterResult(query, filtered)));
  }

  public void setFiltering(boolean inProgress) {
    filtering = inProgress;
  }

  private void showUpgradeDialog(List upgradableCameras) throws Exception {
    // The list is copied into a HashSet, so a camera id appearing twice is prompted once.
    upgradeManager.promptForUpdates(getActivity(), new HashSet<>(upgradableCameras), true, (cameraId, started) -> onUpgradeStarted(cameraId, started));
  }

  private void onUpgradeStarted(long cameraId, boolean started) {
    if (started) {
      watchCameraZones(cameraId);
    }
  }

  /**
   * Each later zone-list emission re-emits the camera's zone; the subscription lasts until the
   * next pause.
   */
  private void watchCameraZones(long cameraId) {
    disposables.add(zoneRepository.observeZones()
        .subscribe(list -> emitZoneForCamera(cameraId, list)));
  }

  /**
   * Emits a single-camera copy of the first zone that contains the given camera.
   */
  private void emitZoneForCamera(final long cameraId, List zones) throws Exception {
    // Example: zones A with cameras [1, 2] and B with [2, 3], camera 2: a copy of A holding only
    // [2], unselected, is emitted, and the labelled break skips B.
    zoneLoop:
    for (Zone zone : (List<Zone>) zones) {
      for (long id : zone.getCameraIds()) {
        if (id == cameraId) {
          Zone cameraZone = new Zone(zone.getId(), zone.getName());
          cameraZone.setCameraIds(Collections.singletonList(cameraId));
          cameraZone.setSelected(false);
          zoneChanges.onNext(cameraZone);
          break zoneLoop;
        }
      }
    }
  }

  /**
   * Runs on every resume, so the upgrade prompt can appear again each time the fragment returns.
   */
  private void checkUpgradableCameras() {
    disposables.add(firmwareUpgradeManager.getUpgradableCameras(false)
        .subscribe(list -> showUpgradeDialog(list)));
  }

  private void applyModel(DashboardModel zoneDashboardModel) {
    hideLoading();
    navigateIfEmpty(zoneDashboardModel);
  }

  private void navigateIfEmpty(final DashboardModel zoneDashboardModel) {
    // A null model arrives from error or completion notifications, so it only hides the loading
    // view.
    if (zoneDashboardModel != null && zoneDashboardModel.getZones().isEmpty()) {
      Navigator.INSTANCE.startScreen(7);
    }
  }

  /**
   * Runs inside the zone stream after debounce, which delivers on RxJava's computation scheduler,
   * so the adapter refresh is posted to the main thread.
   */
  private List<Zone> filterHiddenZones(List<Zone> zones) {
    List<Zone> list = filterVisibleZones(zones);
    // An empty visible list also counts as all empty, so it replaces the model and reaches the
    // adapter directly.
    if (allZonesEmpty(list)) {
      model = new DashboardModel(list);
      ThreadUtils.runOnMainThread(() -> refreshModel());
    }
    return list;
  }

  @NonNull private List<Zone> filterVisibleZones(List<Zone> zones) {
    List<Zone> list = new ArrayList<>();
    for (Zone zone : zones) {
      if (!hiddenZones.get(zone.getId(), false)) {
        list.add(zone);
      }
    }
    return list;
  }

  /**
   * Returns true when no zone lists any camera, including when the list is empty.
   */
  private boolean allZonesEmpty(List<Zone> zones) {
    for (Zone zone : zones) {
      if (!zone.getCameraIds().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  private void refreshModel() {
    hideLoading();
    adapter.setModel(model);
  }

  private void onDeleteZoneError(final Zone deletedZone) {
    BackgroundRunner.run(() -> showErrorDialog());

    Logger.info(TAG, "onDeleteZoneError()::About to restore [" + deletedZone.getName() + "]...");

    // Puts the zone back in the adapter; the error dialog is shown through the background runner.
    adapter.restoreZone(deletedZone);
  }

  private void showErrorDialog() {
    errorDialog = new AlertDialogBuilder(getContext()).setTitle(getString(R.string.Error))
        .setMessage(getString(R.string.SomethingWentWrong))
        .setPositiveButton(getString(R.string.GotIt))
        .setPositiveAction(() -> dismissErrorDialog())
        .build();

    errorDialog.show();
  }

  private void dismissErrorDialog() {
    errorDialog.dismiss();
  }

  private void onZoneSwiped(RecyclerView.ViewHolder viewHolder) {

    // Taken before any change to the adapter; it is reused by the reset, the removal and the undo
    // reinsertion.
    final int adapterPosition = viewHolder.getAdapterPosition();

    DashboardModel dashboardModel = getModel();
    // The zone is read from the model by the row's stable id (the zone id), because the adapter may
    // show a filtered list or one with a row already swiped away.
    final Zone zone = dashboardModel.getZone(viewHolder.getItemId());
    Long zoneId = zone.getId();

    int linkCount = dashboardModel.getLinks(zoneId).size();
    long nestCount = dashboardModel.getNestCount(zoneId);

    // A zone with links or nested items cannot be deleted; the dialog explains this and the row
    // slides back.
    if (linkCount > 0 || nestCount > 0) {
      showNotEmptyDialog();
      adapter.resetZone(adapterPosition);
      return;
    }

    final View layout = getView();

    // Without a view there is nothing to anchor the snackbar to, so the swipe is dropped before
    // the row is removed.
    if (layout == null) {
      Logger.warn(TAG, "Layout is null");
      return;
    }

    adapter.removeZone(adapterPosition);

    // push adds the zone at the head of the deque.
    pendingDeletes.push(zone);

    final String zoneName = zone.getName();

    Logger.info(TAG, "Requested to delete [" + zoneName + "], index: " + adapterPosition);

    Snackbar snackbar = Snackbar.make(layout, "Deleting " + zone.getName() + "...", Snackbar.LENGTH_LONG);

    // The undo lambda captures the position and zone of this swipe, so each snackbar restores its
    // own row.
    snackbar.setAction("UNDO", v -> onUndoDelete(zoneName, adapterPosition, zone, v));
    snackbar.setActionTextColor(Color.YELLOW);

    View snackBarView = snackbar.getView();
    TextView textView = snackBarView.findViewById(R.id.snackbar_text);
    textView.setTextColor(ColorResolver.getColor(R.color.cool_gray));

    snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
      @Override public void onDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);

        // An empty deque means the entry was already taken, so no delete request is sent.
        Zone pendingZoneToDelete = (Zone) ZonesDashboardFragment.getPendingDeletes(ZonesDashboardFragment.this).peekLast();

        if (pendingZoneToDelete == null) {
          Logger.warn(TAG, "onDismissed()::No zones to delete");
          return;
        }

        // Undo has already dequeued and reinserted the zone; any other close, such as timeout or
        // swipe, takes the zone from the tail and sends the delete.
        if (event == DISMISS_EVENT_ACTION) {
          Logger.info(TAG, "onDismissed()::Dismissed by clicking ACTION button, restoring...");
        } else {
          final Zone zoneToDelete = (Zone) ZonesDashboardFragment.getPendingDeletes(ZonesDashboardFragment.this).pollLast();
          Logger.info(TAG, "onDismissed()::Dismiss event is NOT action, deleting...");
          ZonesDashboardFragment.getDisposables(ZonesDashboardFragment.this).add(ZonesDashboardFragment.getZoneRepository(ZonesDashboardFragment.this).deleteZone(zoneToDelete.getId())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(deleted -> onZoneDeleted(zoneToDelete, deleted),
                          throwable -> onZoneDeleteFailed(zoneToDelete, throwable)));
        }
      }

      private void onZoneDeleted(final Zone zoneToDelete, Boolean deleted) throws Exception {
        Logger.info(TAG, "Deleted [" + zoneToDelete.getName() + "]: " + deleted);
        // false from the manager is handled like an error: the row is restored and the error
        // dialog shown.
        if (deleted) {
          ZonesDashboardFragment.getAdapter(ZonesDashboardFragment.this).confirmDeletion();
        } else {
          ZonesDashboardFragment.restoreZone(ZonesDashboardFragment.this, zoneToDelete);
        }
      }

      private void onZoneDeleteFailed(final Zone zoneToDelete, Throwable throwable) throws Exception {
        ZonesDashboardFragment.restoreZone(ZonesDashboardFragment.this, zoneToDelete);
      }
    });

    snackbar.show();
  }

  private void showNotEmptyDialog() {
    zoneNotEmptyDialog = new AlertDialogBuilder(getContext()).setTitle(getString(R.string.ZoneNotEmpty))
        .setMessage(getString(R.string.ThezoneYouWantToDeleteIsNotEmpty))
        .setPositiveButton(getString(R.string.GotIt))
        .setPositiveAction(() -> dismissNotEmptyDialog())
        .build();

    zoneNotEmptyDialog.show();
  }

  private void dismissNotEmptyDialog() {
    zoneNotEmptyDialog.dismiss();
  }

  private void onUndoDelete(final String zoneName, final int deletedIndex, final Zone pendingZoneToDelete, View view) {
    Logger.info(TAG, "About to restore [" + zoneName + "], index: " + deletedIndex);
    // pollFirst takes from the head, where push put the newest swiped zone.
    pendingDeletes.pollFirst();
    adapter.insertZone(pendingZoneToDelete, deletedIndex);
  }

  private Disposable subscribeModels() {
    // combineLatest emits only after both zones and cameras have emitted once, then on every later
    // emission of either, building a fresh model from the latest pair.
    return Observable.combineLatest(
            observeZones(),
            observeCameraData(),
            DashboardModel::new)
            .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(dashboardModel -> setModel(dashboardModel))
            .doOnEach(notification -> handleModelNotification(notification))
            .subscribe(dashboardModel -> onModelUpdated(dashboardModel),
            throwable -> Logger.error(TAG, "GET Zones: ", throwable));
  }

  private Observable<List<Camera>> observeCameraData() {
    return cameraStore.observeCameras();
  }

  private Observable<List<Zone>> observeZones() {
    return zoneRepository.observeZones()
            .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS)
            .map(list -> filterHiddenZones(list));
  }

  private void handleModelNotification(Notification zoneDashboardModelNotification) throws Exception {
    applyModel(((DashboardModel) zoneDashboardModelNotification.getValue()));
  }

  private void onModelUpdated(DashboardModel dataModel) throws Exception {
    if (filtering) {
      Logger.info(TAG, "Skip model update as zones are being filtered");
      return;
    }
    adapter.setModel(dataModel);
  }

  private void hideLoading() {
    loadingView.stopAnimating();
    loadingView.setVisibility(View.GONE);
  }

  private void setModel(DashboardModel dashboardModel) throws Exception {
    this.model = dashboardModel;
  }

  private Disposable subscribeSwipes() {
    return swipeCallback.observeSwipes().subscribe(viewHolder -> onZoneSwiped(viewHolder));
  }

  private Disposable subscribeZoneSelections() {
    return adapter.observeZoneSelections().subscribe(zoneSelections::onNext);
  }

  private Disposable subscribeZoneChanges() {
    return adapter.observeZoneChanges().subscribe(zoneChanges::onNext);
  }

  private void onFilterResult(final String query, DashboardModel dataModel) throws Exception {
    updateEmptyView(query, dataModel);
    adapter.setModel(dataModel);
  }

  private void updateEmptyView(final String query, DashboardModel dataModel) {
    // The no-results text shows only for a non-empty query with no matches; an empty query with no
    // zones keeps it hidden.
    if (dataModel.getZones().isEmpty() && !TextUtils.isEmpty(query)) {
      noResultsText.setVisibility(View.VISIBLE);
    } else {
      noResultsText.setVisibility(View.GONE);
    }
  }

  /**
   * Static accessors give the snackbar callback access to the deque, manager, adapter, disposables
   * and restore path.
   */
  public static Deque getPendingDeletes(ZonesDashboardFragment zonesDashboardFragment) {
    return zonesDashboardFragment.pendingDeletes;
  }

  public static ZoneManager getZoneRepository(ZonesDashboardFragment zonesDashboardFragment) {
    return zonesDashboardFragment.zoneRepository;
  }

  public static void restoreZone(ZonesDashboardFragment zonesDashboardFragment, Zone zone) {
    zonesDashboardFragment.onDeleteZoneError(zone);
  }

  public static ZonesAdapter getAdapter(ZonesDashboardFragment zonesDashboardFragment) {
    return zonesDashboardFragment.adapter;
  }

  public static CompositeDisposable getDisposables(ZonesDashboardFragment zonesDashboardFragment) {
    return zonesDashboardFragment.disposables;
  }
}
