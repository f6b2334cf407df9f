/*
 * Feeds the dashboard view with the sorted cameras of one zone, the list of upgradable cameras and
 * the connectivity state. attachView registers on the event bus, loads the upgradable cameras and
 * subscribes to the zone camera chain. detachView undoes all three. Camera lists are built on an
 * io thread and posted to the main thread. Every delivery is dropped while no view is attached.
 */
package app.dashboard.presenter;

import androidx.annotation.NonNull;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;

import app.camera.manager.CameraContract.CameraManager;
import app.events.Camera;
import app.camera.model.status.CameraStatus;
import app.zone.util.CameraComparator;
import app.log.Logger;
import app.events.model.CameraUpdateEvent;
import modules.app.core.events.connection.ConnectionState;
import app.events.model.bus.EventBus;
import app.mvp.BasePresenter;
import app.util.ThreadUtils;
import dashboard.DashboardView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragmentPresenter extends BasePresenter<DashboardView> {
	
	private static final String TAG = "DashboardFragmentPresen";
	private static final int DEBOUNCE_MS = 500;
	/**
	 * Only ever set to true, never back, so only the first list this presenter emits skips the
	 * delay, even across detach and attach.
	 */
	private final AtomicBoolean debouncing;
	private CompositeDisposable disposables = new CompositeDisposable();
	private CameraManager cameraManager;
	private long zoneId;
	
	public DashboardFragmentPresenter(final CameraManager cameraManager, final long zoneId) {
		this.cameraManager = cameraManager;
		this.zoneId = zoneId;
		this.debouncing = new AtomicBoolean();
	}
	
	private void postCameraList(final List<Camera> cameras) {
		ThreadUtils.runOnMainThread(() -> deliverCameraList(cameras));
	}
	
	private void deliverCameraList(final List<Camera> cameras) {
		if (isViewAttached()) {
			getView().onCameraListChanged(cameras);
		}
	}
	
	private void deliverUpgradable(final List<Camera> upgradable) {
		if (isViewAttached()) {
			getView().onUpgradableCamerasChanged(upgradable);
		}
	}
	
	private void loadUpgradableCameras() {
		disposables.add(M2Application.getFirmwareUpgradeManager().getUpgradableCamerasInZone(false, zoneId).subscribe(this::deliverUpgradable));
	}
	
	private List<Camera> resolveCameras(final List<Long> cameraIdList) {
		final List<Camera> cameras = new ArrayList<>();
		for (final Long cameraId : cameraIdList) {
			// Ids the manager no longer knows are skipped. The result is sorted with the same
			// comparator the adapter uses.
			final Camera camera = M2Application.getCameraManager().getCamera(cameraId);
			if (camera != null) {
				cameras.add(camera);
			}
		}
		Collections.sort(cameras, new CameraComparator());
		return cameras;
	}
	
	private void refreshUpgradable() {
		loadUpgradableCameras();
	}
	
	@Override public void detachView() {
		super.detachView();
		EventBus.BUS.unregister(this);
		disposables.dispose();
		// A disposed CompositeDisposable disposes anything added later, so a new one is needed for
		// the next attach.
		disposables = new CompositeDisposable();
	}
	
	@Override public void attachView(DashboardView mvpView) {
		super.attachView(mvpView);
		EventBus.BUS.register(this);
		refreshUpgradable();
		disposables.add(observeCameras());
	}
	
	@NonNull
	private Disposable observeCameras() {
		// Zones are re-emitted whenever the camera list changes; its value is ignored. The
		// chain ends in this zone's camera ids, debounced, then resolved on an io thread. A
		// ConcurrentModificationException resubscribes the whole chain.
		return Observable.combineLatest(M2Application.getZoneManager().loadZones().toObservable(), cameraManager.observeCameras(), (zones, cameras) -> zones)
				.flatMap(Observable::fromIterable)
				.filter(this::isZoneMatch)
				.map(zone -> zone.getCameraIds())
				.debounce(this::debounceSelector)
				.map(this::resolveCameras).subscribeOn(Schedulers.io()).retry(throwable -> throwable instanceof ConcurrentModificationException)
				.subscribe(this::postCameraList, throwable -> Logger.error(TAG, "getCamera", throwable));
	}
	
	private boolean isZoneMatch(Zone zone) throws Exception {
		return zone.getId() == zoneId;
	}
	
	private ObservableSource<Long> debounceSelector(List<Long> cameraIds) throws Exception {
		return debounceSignal();
	}
	
	// The first change passes at once, later ones are debounced
	private Observable<Long> debounceSignal() {
		// The first call finds false, returns an empty source, and that list passes at once. Later
		// calls return a 500 ms timer, and a newer id list arriving within that time replaces the
		// waiting one.
		return debouncing.getAndSet(true) ? Observable.timer(DEBOUNCE_MS, TimeUnit.MILLISECONDS) : Observable.empty();
	}
	
	public Camera getCamera(long cameraId) {
		return cameraManager.getCamera(cameraId);
	}
	
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onCameraUpdateEvent(CameraUpdateEvent cameraUpdateEvent) {
		
		// Events that arrive while detached are ignored.
		if (!isViewAttached()) {
			return;
		}
		
		switch (cameraUpdateEvent.getType()) {
			case Firmware:
				// Only firmware updates of connected cameras reload the upgradable list; a camera the
				// manager no longer knows is skipped.
				final Camera camera = M2Application.getCameraManager().getCamera(cameraUpdateEvent.getCameraId());
				if (camera != null && camera.getStatus() == CameraStatus.Connected) {
					refreshUpgradable();
				}
				break;
		}
	}
	
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInternetConnectionEvent(final ConnectionState internetConnectionEvent) {
		if (isViewAttached()) {
			
			// Only ConnectionState.Online counts as connected; every other state is passed as
			// false.
			getView().onConnectivityChanged(internetConnectionEvent == ConnectionState.Online);
		}
	}
	
}
