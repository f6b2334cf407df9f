/*
 * Removes a camera through two independent flows that share only the listener and the main-thread
 * handler. removeCamera drops the camera from the local cache, its events and camera storage, then
 * opens the zone wizard if the zone is left empty. removeCameraFromServer deletes it on the server
 * and reports the result through the optional Listener, retrying and then checking the server when
 * errors are unclear. The gate lets one local removal run at a time, and reset() reopens it at the
 * end. The server requests sit in their own composite, so reset() does not cancel them.
 */
package app.camera.remove;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.nocameralinked.NoCameraLinkedActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import sdk.util.ErrorHelper;
import app.log.Logger;
import app.camera.manager.CameraContract.CameraManager;
import app.data.manager.contract.EventManager;
import app.mobile.core.data.manager.contract.ZoneManager;
import app.events.Camera;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CameraRemover {
    
    private static final String TAG = "RemoveCameraManager";
    /**
     * Wait before the single automatic retry of a failed server delete.
     */
    private static final long RETRY_DELAY_MS = 5000;
    
    private final Object lock = new Object();
    /**
     * Starts open so the first removeCamera passes at once; it is closed while a local removal
     * runs and reopened by reset().
     */
    private final ConditionVariable gate = new ConditionVariable(true);
    /**
     * Zone of the camera being removed; removeCameraFromZone sets it, onZoneCamerasChecked reads
     * it and reset() clears it.
     */
    private final AtomicReference<Zone> currentZone = new AtomicReference<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Server deletes and their confirmation checks, which the end of a local removal leaves running.
     */
    private final CompositeDisposable serverDisposables = new CompositeDisposable();
    
    private final Listener listener;
    private final Context context;
    /**
     * Bound to the main looper, so delayed retries run on the main thread.
     */
    private final Handler handler;
    
    /**
     * Set by each removeCamera and cleared only when openZoneWizard opens the wizard for the
     * current zone; it picks the wizard mode.
     */
    private boolean removeInProgress = false;
    
    public CameraRemover(Context context) {
        // With no listener, the outcomes of server deletes reach no callback.
        this(context, null);
    }
    
    public CameraRemover(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Network errors go to onNetworkError, and HTTP errors to success (404) or onError. Any other
     * error is retried once after RETRY_DELAY_MS, or, when repeat is false, settled by asking the
     * server for the camera.
     */
    private void handleRemoveError(Throwable deleteThrowable, long cameraId, @Nullable String pin, boolean repeat) {
        if (ErrorHelper.isNetworkError(deleteThrowable)) {
            notifyNetworkError();
        } else if (deleteThrowable instanceof retrofit2.HttpException) {
            retrofit2.HttpException httpException = (retrofit2.HttpException) deleteThrowable;

            switch (httpException.code()) {
                // A 404 means the server no longer has the camera, so the delete counts as done.
                case 404:
                    notifySuccess();
                    break;
                default:
                    notifyError(ErrorHelper.toMobileSdkError(deleteThrowable));
                    break;
            }
        } else {
            // The retry passes repeat=false, so a request retries at most once before falling back
            // to the server check.
            if (repeat) {
                // try deleting again
                handler.postDelayed(
                        () -> retryRemove(cameraId, pin),
                        RETRY_DELAY_MS);
            } else {
                // we're not going to try to delete the camera again
                // check the server to understand whether it's really deleted
                serverDisposables.add(M2Application.getApi().getCameraService()
                        .getCamera(cameraId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::onCameraStillPresent,
                                this::onDeleteConfirmFailed));
            }
        }
    }

    /**
     * Clearing the disposables cancels the local removal; in-flight server deletes and
     * confirmation checks go on, but removing all handler callbacks drops a pending retry. The
     * gate is reopened last, so the next removal starts from a cleared state.
     */
    private void reset() {
        handler.removeCallbacksAndMessages(null);
        currentZone.set(null);
        disposables.clear();
        gate.open();
    }

    private void openNoCameraScreen() {
        Intent intent = NoCameraLinkedActivity.createIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * When the confirmation request itself fails, the camera is reported as removed.
     */
    private void onDeleteConfirmFailed(Throwable throwable) throws Exception {
        //recheck failed, but we can say that camera is removed.
        Logger.error(TAG, "recheckIfCameraIsDeleted()::Camera was deleted, but server failed to confirm it");

        notifySuccess();
    }

    private void retryRemove(final long cameraId, final String pin) {
        // Passing false sends a second failure to the server check instead of another retry.
        removeCameraFromServer(cameraId, pin, false);
    }

    /**
     * The server still returned the camera, so the delete did not take effect; an error with a
     * fixed code is reported.
     */
    private void onCameraStillPresent(Camera camera) throws Exception { //delete failed
        Logger.warn(TAG, "recheckIfCameraIsDeleted()::Camera was not deleted");
        notifyError(MobileSdkErrorFactory.create(1));
    }

    private SingleSource<Zone> resolveZone(ZoneManager zoneManager, CameraManager cameraManager, long cameraId, Camera camera) throws Exception {
        // An id above -1 means the camera was found in the cache. Its zone is searched in the
        // first zone list emitted. single(new Zone()) gives the fallback zone when nothing matches
        // and errors when more than one zone matches.
        if (camera.getId() > -1) {
            Logger.debug(TAG, "Camera[" + camera.getName() + "] is cached");
            return zoneManager.observeZones()
                    .take(1)
                    .flatMapIterable(ArrayList::new)
                    .filter(zone ->
                            zone.getId() == camera.getZoneId())
                    .single(new Zone());
        } else {
            // No cached camera: if the cache is now empty, the no-camera screen opens. The
            // exception ends the chain in onRemoveFailed, which resets.
            if (cameraManager.getCameraCount() == 0) {
                openNoCameraScreen();
            }
            throw new IllegalStateException("Apparently camera#" + cameraId + " is already deleted from cache");
        }
    }

    private Long removeCameraFromZone(final long cameraId, final CameraManager cameraManager, final EventManager eventManager, Zone zone) throws Exception {
        // A zone id of -1 stops the chain before anything is deleted, so the cache, events and
        // storage stay as they were.
        if (zone.getId() == -1) {
            throw new IllegalStateException("There is no zone that contains Camera#" + cameraId);
        }

        Logger.debug(TAG, "Camera to remove belongs to zone = " + zone.getName());

        cameraManager.removeCamera(cameraId); // remove camera from cache
        eventManager.deleteEventsForCamera(cameraId);

        // clean up camera
        M2Application.getCameraStorage().removeCamera(cameraId);

        // Remembered so onZoneCamerasChecked can hand the zone to the wizard.
        currentZone.set(zone);

        return zone.getId();
    }

    private void onZoneCamerasChecked(List camerasInZone) throws Exception {
        Logger.debug(TAG, "Remaining cameras in zone = " + camerasInZone.size());

        // Only a zone left with no cameras opens the wizard; reset() runs either way and reopens
        // the gate.
        if (camerasInZone.isEmpty()) {
            openZoneWizard(currentZone.get());
        }

        reset();
    }

    private void onRemoveFailed(Throwable error) throws Exception {
        Logger.error(TAG, "Failed: " + error.getMessage());

        // Resetting on failure too keeps the gate from staying closed, which would block the next
        // removeCamera forever.
        reset();
    }

    private void onRemoveSuccess() throws Exception {
        Logger.debug(TAG, "removeCameraFromServer()::Success");
        notifySuccess();
    }

    private void onServerRemoveFailed(
            final long cameraId,
            final String pin,
            final boolean repeat,
            Throwable throwable) throws Exception {
        Logger.error(TAG, "removeCameraFromServer()::Failed: " + throwable.getMessage());

        handleRemoveError(throwable, cameraId, pin, repeat);
    }

    private void notifyError(MobileSdkError mobileSdkError) {
        if (listener != null) {
            listener.onError(mobileSdkError);
        }
    }
    
    private void notifyNetworkError() {
        if (listener != null) {
            listener.onNetworkError();
        }
    }
    
    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void removeCamera(M2Application holder, long cameraId) {
        Logger.debug(TAG, "About to remove Camera#" + cameraId);

        // Set before waiting on the gate, so a removal that is still waiting already counts as in
        // progress.
        removeInProgress = true;

        // The lock makes block-then-close one step: of several callers, only one gets through an
        // open gate, and the rest wait until reset() reopens it.
        synchronized (lock) {
            gate.block();
            gate.close();
        }

        CameraManager cameraManager = holder.getCameraManager();
        ZoneManager zoneManager = holder.getZoneManager();
        EventManager eventManager = holder.getEventManager();

        // The cached camera, or an empty Camera when it is not cached, is resolved to its zone.
        // The local deletions then return the zone id, and the first snapshot of that zone's
        // remaining cameras goes to onZoneCamerasChecked. If no snapshot comes, an empty list is
        // used. Any exception ends in onRemoveFailed.
        disposables.add(Single.just(
                cameraManager.containsCamera(cameraId) ? holder.getCameraManager().getCamera(cameraId) : new Camera())
                .flatMap((Camera camera) ->
                        resolveZone(zoneManager, cameraManager, cameraId, camera))
                .map((Zone zone) ->
                        removeCameraFromZone(cameraId, cameraManager, eventManager, zone))
                .flatMap((Long zoneId) ->
                        cameraManager
                                .observeZoneCameras(zoneId)
                                .take(1)
                                .single(Collections.emptyList()))
                .subscribe(this::onZoneCamerasChecked,
                        this::onRemoveFailed));
    }

    /**
     * Runs independently of removeCamera. A later reset() leaves this request running.
     */
    public void removeCameraFromServer(long cameraId, @Nullable String pin, boolean repeat) {
        // observeOn moves the callbacks, and therefore retry scheduling and listener calls, onto
        // the main thread.
        serverDisposables.add(M2Application.getApi().getCameraService()
                .deleteCamera(cameraId, pin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRemoveSuccess,
                        t -> onServerRemoveFailed(cameraId, pin, repeat, t)));
    }

    public void openZoneWizard(Zone zone) {
        Intent intent = null;

        // The wizard opens only when the zone is the one the home screen currently shows;
        // otherwise nothing starts.
        long currentZoneId = HomeActivity.getCurrentZoneId();

        if (zone.getId() == currentZoneId) {
            // The first call after removeCamera uses one wizard mode and clears the flag; later
            // calls use the other.
            if (removeInProgress) {
                removeInProgress = false;
                intent = ZoneWizardActivity.createZoneIntent(context, 6, zone.getId(), zone.getName());
            } else {
                intent = ZoneWizardActivity.createZoneIntent(context, 2, zone.getId(), zone.getName());
            }
        }

        if (intent != null) {
            // NEW_TASK is needed because context is not required to be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Receives server-delete outcomes; each removeCameraFromServer call leads to at most one
     * callback, after any retry.
     */
    public interface Listener {
        
        void onError(MobileSdkError error);
        void onNetworkError();
        void onSuccess();
        
    }
    
}
