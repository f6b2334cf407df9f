/*
 * Drives the home screen for one zone. When a view attaches, it registers on the event bus,
 * triggers a connectivity check and subscribes to the zone stream, keeping only the zone whose ID
 * was given at construction. Each matching emission shows the zone name and routes cached SIM card
 * states to the view. Then, on an IO thread, it asks the managers to refresh every camera of the
 * zone, or every camera when the zone has none. SIM updates from the bus arrive on a background
 * thread and take the same locked path as the cached ones, and detachView undoes the registration
 * and subscriptions.
 */
package app.home.presenter;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import app.main.core.data.event.SimCardUpdateEvent;
import app.events.model.bus.EventBus;
import app.events.Camera;
import app.main.core.camera.events.sim.SimCard;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.data.manager.contract.EventManager;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.log.Logger;
import app.main.core.ui.home.view.HomeView;
import androidx.core.util.Consumer;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomePresenterImpl implements HomePresenter {

    private static final String TAG = "HomePresenterImpl";
    /**
     * Serializes dispatchSimCard between the main thread (cached cards) and the bus background
     * thread (updates), so the attachment check, the sticky post and the view call run as one
     * step.
     */
    private final Object lock = new Object();
    /**
     * Holds every subscription made while attached; detachView clears it.
     */
    private CompositeDisposable disposables;

    private EventManager eventManager;
    private CameraStatusManager simCardManager;
    private ZoneManager zoneManager;
    private long zoneId;

    /**
     * View of our MVP design pattern.
     * The view will get through {@link #attachView(HomeView)}, and will become null when it laid off
     * with {@link #detachView()}.
     */
    private volatile WeakReference<HomeView> viewRef;

    public HomePresenterImpl(EventManager eventManager, CameraStatusManager simCardManager, ZoneManager zoneManager, long zoneId) {
        this.zoneManager = zoneManager;
        this.eventManager = eventManager;
        this.simCardManager = simCardManager;
        this.zoneId = zoneId;
        this.disposables = new CompositeDisposable();
    }

    private HomeView getView() {
        // Throws if attachView never ran; callers check isViewAttached first.
        return viewRef.get();
    }

    private boolean isViewAttached() {
        return (viewRef != null) && (viewRef.get() != null);
    }

    /**
     * The raw list is the List<Long> built by loadCameraIds, so the cast holds. Status refreshes
     * go through the application-wide status manager, not the injected one.
     */
    private void registerCameras(List cameraIds) throws Exception {
        this.eventManager.fetchForCameras(cameraIds);
        CameraStatusManager cameraManager = M2Application.getManagers().getStatusManager();
        for (Long id : (List<Long>) cameraIds) {
            cameraManager.refreshWifiStatus(id);
            cameraManager.refreshMobileStatus(id);
            cameraManager.refreshSimCard(id);
            M2Application.getCameraManager().requestRefresh(id);
        }
    }

    private boolean isCurrentZone(Zone zone) throws Exception {
        // zoneId is boxed to a Long here, and equals is true only for an equal value of the same
        // boxed type.
        return zone.getId().equals(zoneId);
    }

    private void onZoneReady(Zone zone) {
        // Skipped when the view is gone, so an emission after detach shows nothing and refreshes
        // no camera.
        if (isViewAttached()) {
            final HomeView view = getView();
            view.showZoneName(zone.getName());
            processZoneSimCards(zone);

            // Camera registration stays off the main thread; the disposable is kept so detachView
            // can cancel it.
            Disposable disposable = loadCameraIds()
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(this::registerCameras, throwable -> {
                Logger
                        .error("HomePresenterImpl", "onZoneReady()::Failed to get camera IDs: " + throwable.getMessage());
            });

            disposables.add(disposable);
        }
    }

    /**
     * Loads the IDs of the zone's cameras, falling back to all cameras when the zone has none.
     */
    private Single<List<Long>> loadCameraIds() {
        // These repository lookups run now, on the calling thread; only mapping to IDs waits for
        // subscription. Example: zone cameras [] and repository cameras with IDs 7 and 9 give [7,
        // 9]; zone cameras [9] give [9].
        List<Camera> cameras = M2Application.getCameraRepository().getZoneCameras(zoneId);
        return Observable.fromIterable(cameras.isEmpty() ? M2Application.getCameraRepository().getCameras() : cameras)
                .map(Camera::getId).toList();
    }

    private void processZoneSimCards(Zone zone) {
        // Replays the last known SIM state of each zone camera, so prompts show without waiting
        // for a bus update; a null status is skipped because handleSimCard switches on it.
        for (long zoneCam : zone.getCameraIds()) {
            SimCard simCard = simCardManager.getCachedSimCard(zoneCam);
            Logger.debug(TAG, "Sim card: " + simCard);
            if (simCard != null && simCard.getStatus() != null) {
                handleSimCard(simCard, zoneCam);
            }
        }
    }

    private void onUnconfirmedSim(Long zoneCamId) {
        // Reached only through dispatchSimCard, which checks attachment first.
        getView().showSimUnconfirmed(zoneCamId);
    }

    private void onPinRequiredSim(Long zoneCamId) {
        getView().showSimPinRequired(zoneCamId);
    }

    /**
     * Ensure that the subscription to M2 API Zone is initiated once we attach to a view.
     *
     * @param view View to be served for binding
     */
    @Override
    public void attachView(HomeView view) {
        viewRef = new WeakReference<>(view);
        EventBus.BUS.register(this);
        NetworkChangeReceiver.checkConnection();
        // Each attach adds a new zone subscription; without a detachView in between, the earlier
        // one keeps running too.
        disposables.add(subscribeToZoneDetails());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSimCardEvent(SimCardUpdateEvent event) {
        if (event.getSimCard().getStatus() != null) {
            handleSimCard(event.getSimCard(), event.getCameraId());
        }
    }

    private void dispatchSimCard(SimCard simCard, long cameraId, Consumer<Long> operation) {
        synchronized (lock) {
            if (this.isViewAttached()) {
                // Posted sticky so a subscriber that registers later still receives this card.
                EventBus.BUS.postSticky(simCard);
                operation.accept(cameraId);
            }
        }
    }

    private void handleSimCard(SimCard simCard, long cameraId) {
        // Only the exact strings Unconfirmed and PinRequired produce a prompt; any other status is
        // ignored.
        switch (simCard.getStatus()) {
            case "Unconfirmed":
                dispatchSimCard(simCard, cameraId, this::onUnconfirmedSim);
                break;
            case "PinRequired":
                dispatchSimCard(simCard, cameraId, this::onPinRequiredSim);
                break;
            default:
                // Ignore
        }
    }

    private Disposable subscribeToZoneDetails() {
        // observeZones emits lists, flattened here into single zones; each later emission of the
        // current zone runs onZoneReady again on the main thread. Errors are logged and end the
        // subscription.
        return zoneManager.observeZones()
                .flatMap(Observable::fromIterable).filter(this::isCurrentZone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onZoneReady, throwable -> Logger
                        .exception("HomePresenterImpl", "subscribeToZoneDetails()::Failed", throwable));
    }

    /**
     * Remove the view from our presenter. In this way, we can manage the views in back stack, without
     * any memory leaks.
     */
    @Override
    public void detachView() {
        // viewRef is null only if attachView never ran, so the presenter was never registered on
        // the bus.
        if (viewRef != null) {
            viewRef.clear();
            EventBus.BUS.unregister(this);
        }
        // Cleared rather than disposed, so the same container accepts subscriptions after a later
        // attachView.
        this.disposables.clear();
    }
}
