/*
 * Connects a firmware screen to the upgrade manager for one camera. start begins watching the
 * camera's jobs and subscribes to its updates, calling the listener's finish on the main thread
 * for each update event. stop drops the subscription and cancels the watched jobs.
 */
package core.mobile.app.ui.firmware.changelog;

import com.norlenex.nubo.application.M2Application;

import app.camera.manager.api.FirmwareUpgradeManager;
import app.log.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Through the firmware upgrade manager: the first upgrade event of the camera, whether this
 * screen's request started it or it was already running, finishes the listener.
 */
public class FirmwareStatusPollerImpl implements FirmwareStatusPoller {

    private static final String TAG = "FirmwareStatusPoller";

    private final FirmwareStatusListener listener;
    private final long cameraId;
    private final FirmwareUpgradeManager upgradeManager = M2Application.getManagers().getFirmwareUpgradeManager();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public FirmwareStatusPollerImpl(FirmwareStatusListener listener, long cameraId) {
        this.listener = listener;
        this.cameraId = cameraId;
    }

    @Override
    public void requestUpgrade() {
        // Only sends the request; the screen hears of the upgrade through the updates
        // subscription, so start must have run.
        upgradeManager.upgrade(cameraId);
    }

    @Override
    public void start() {
        upgradeManager.observeJobs(cameraId);
        disposables.add(upgradeManager.observeUpdates(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> listener.finish(),
                        throwable -> Logger.error(TAG, "observeUpdates()::Failed: " + throwable.getMessage())));
    }

    @Override
    public void stop() {
        // clear keeps the container usable, so start can subscribe again after stop.
        disposables.clear();
        upgradeManager.cancelJobs(cameraId);
    }
}
