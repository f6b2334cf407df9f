/*
 * Drives a SettingsView for one zone id. On attach it subscribes to connection state, the zone
 * list and the zone's cameras, and pushes each update to the view only while one is attached.
 * Renames go through the zone manager and report either the new name or an error string. All
 * subscriptions go into one CompositeDisposable that detachView clears.
 */
package app.main.core.ui.home.settings.presenter;

import com.norlenex.nubo.R;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import app.camera.manager.CameraContract.CameraManager;
import app.log.Logger;
import app.main.core.ui.home.settings.view.SettingsView;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.mvp.BasePresenter;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import sdk.util.ErrorHelper;

/**
 * The zone settings tab: the zone's name and cameras, renaming, and the connection state.
 */
public class SettingsPresenter extends BasePresenter<SettingsView> {

    private static final String TAG = "SettingsPresenter";

    private final ZoneManager zoneManager;
    private final CameraManager cameraManager;
    private final long zoneId;
    /**
     * This is cleared, not disposed, on detach, so the presenter can be attached again and add new
     * subscriptions.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SettingsPresenter(ZoneManager zoneManager, CameraManager cameraManager, long zoneId) {
        this.zoneManager = zoneManager;
        this.cameraManager = cameraManager;
        this.zoneId = zoneId;
    }

    @Override
    public void attachView(SettingsView view) {
        super.attachView(view);
        disposables.add(NetworkChangeReceiver.observeConnection().subscribe(this::onConnection));
        // Flattens each emitted zone list into single zones and keeps only the one with this id.
        // Every list emission therefore sends the zone's name again, even when it is unchanged.
        disposables.add(zoneManager.observeZones()
                .flatMap(Observable::fromIterable)
                .filter(zone -> zone.getId() == zoneId)
                .subscribe(zone -> {
                    if (isViewAttached()) getView().setZoneName(zone.getName());
                }, throwable -> Logger.warn(TAG, "observeZones()::Failed", throwable)));
        disposables.add(cameraManager.observeZoneCameras(zoneId)
                .subscribe(cameras -> {
                    if (isViewAttached()) getView().showCameras(cameras);
                }, throwable -> Logger.warn(TAG, "observeZoneCameras()::Failed", throwable)));
    }

    @Override
    public void detachView() {
        // Subscriptions are cleared before the base detach, so none is left pushing to the view
        // after it goes.
        disposables.clear();
        super.detachView();
    }

    public void updateZoneName(String name) {
        // Added to the same disposables, so a rename still running when the view detaches is
        // dropped and its result is never shown.
        disposables.add(zoneManager.renameZone(zoneId, name).subscribe(newName -> {
            if (isViewAttached()) getView().showUpdatedName(newName);
        }, throwable -> {
            if (isViewAttached()) {
                // A network failure shows the no-internet string; any other failure shows the
                // not-saved string.
                getView().showNameError(ErrorHelper.isNetworkError(throwable) ? R.string.NoInternetConnection : R.string.ZoneNameNotSaved);
            }
        }));
    }

    /**
     * 1 online, 2 offline, 3 server down.
     */
    private void onConnection(int state) {
        if (!isViewAttached()) {
            return;
        }
        // Any state other than 1 or 2, including 3, shows the server error.
        if (state == 1) {
            getView().showContent();
        } else if (state == 2) {
            getView().showNoInternet();
        } else {
            getView().showServerError();
        }
    }
}
