/*
 * Reacts to geofence enter and exit events by switching the arm mode of cameras linked to the
 * triggered areas. onHandleIntent turns the platform event into a list of area ids and maps enter
 * to 0 and exit to 1. processTriggered runs every area through processTriggeredArea, which loads
 * the zone's camera modes and keeps the enabled ones. setNewCameraMode then picks the home or away
 * mode and sets it through the camera repository. It posts an AreaModeChangedEvent when
 * notifications are on. Failures for a camera or an area are logged and swallowed, so the rest
 * still run. When the platform reports geofencing as unavailable, the service asks the geofence
 * manager to register all stored zone areas again instead.
 */
package com.norlenex.nubo.feature.geofencing.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.norlenex.nubo.application.M2Application;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import app.log.Logger;
import app.camera.manager.geofence.GeofenceManager;
import app.events.Camera.ArmMode;
import app.camera.geofence.area.GeofenceArea;
import app.camera.geofence.mode.CameraAreaMode;
import core.mobile.app.ui.geofence.event.AreaModeChangedEvent;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {
    private final static String TAG = "GeofenceTransitionsInte";

    /**
     * Taken once in the constructor from the application's managers, so those managers must be
     * ready when the service is instantiated.
     */
    private GeofenceManager areaStore;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public GeofenceTransitionsIntentService() {
        // The platform creates the service through this no-argument constructor, and TAG becomes
        // the IntentService worker thread's name.
        this(TAG);
    }

    public GeofenceTransitionsIntentService(String name) {
        super(name);
        this.areaStore = M2Application.getManagers().getGeofenceManager();
    }

    /**
     * Adapter for flatMapIterable that returns the list unchanged, so areas are taken in the
     * list's order.
     */
    public static Iterable<String> asIterable(List<String> triggeredAreaIds) throws Exception {
        return triggeredAreaIds;
    }

    /**
     * The parameter order flips here: the transition comes first, while processTriggeredArea takes
     * the area id first.
     */
    private CompletableSource triggerArea(final int geofenceTransition, String triggeredAreaId) throws Exception {
        return processTriggeredArea(triggeredAreaId, geofenceTransition);
    }

    /**
     * Camera modes are looked up by the area's zone id, not by the area id itself.
     */
    private SingleSource<List<CameraAreaMode>> loadAreaCameras(GeofenceArea area) throws Exception {
        return areaStore.getZoneCameraModes(area.getZoneId());
    }

    private CompletableSource applyModeToCamera(final int geofenceTransition, CameraAreaMode cameraAreaMode) throws Exception {
        return setNewCameraMode(cameraAreaMode, geofenceTransition);
    }

    /**
     * geofenceTransition is the internal code 0 (enter) or 1 (exit), not the platform constant.
     * All areas are subscribed concurrently on the io scheduler, and this method waits until they
     * are done, so the service does not stop before the camera modes are set. An empty list
     * completes at once and logs success.
     */
    private void processTriggered(List<String> triggeredAreaIds, int geofenceTransition) {
        Single.<List<String>>create(emitter -> {
            emitter.onSuccess(triggeredAreaIds);
        })
                .toObservable()
                .flatMapIterable(GeofenceTransitionsIntentService::asIterable)
                .flatMapCompletable(placeId -> triggerArea(geofenceTransition, placeId))
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    Logger.debug(TAG, "processTriggered()::Success");
                })
                .doOnError(throwable -> {
                    Logger.error(TAG, "processTriggered()::Failed: " + throwable.getMessage());
                })
                .onErrorComplete()
                .blockingAwait();
    }

    /**
     * Only enabled camera modes are applied. A failure is logged and swallowed, like a camera's in
     * setNewCameraMode, so one area that fails to load does not stop the other triggered areas.
     */
    private Completable processTriggeredArea(String triggeredAreaId, int geofenceTransition) {
        return areaStore
                .getAreaById(triggeredAreaId)
                .flatMap(area -> loadAreaCameras(area))
                .toObservable()
                .flatMap(Observable::fromIterable)
                .filter(cameraAreaMode -> cameraAreaMode.isEnabled())
                .flatMapCompletable(cameraAreaMode -> applyModeToCamera(geofenceTransition, cameraAreaMode))
                .onErrorComplete(throwable -> {
                    Logger.error(TAG, "processTriggeredArea()::Failed: " + throwable.getMessage());
                    return true;
                });
    }

    private Completable setNewCameraMode(CameraAreaMode cameraAreaMode, int geofenceTransition) {
        final ArmMode newArmMode;
        // Enter (0) uses the stored home mode and exit (1) the away mode. The stored value is an
        // ArmMode ordinal, so 2 selects the third constant. An out-of-range value throws here,
        // before this method's onErrorComplete is attached. It then reaches the area's
        // onErrorComplete, which ends the remaining cameras of that area.
        switch (geofenceTransition) {
            case 0:
                newArmMode = ArmMode.values()[cameraAreaMode.getHomeMode()];
                break;

            case 1:
                newArmMode = ArmMode.values()[cameraAreaMode.getAwayMode()];
                break;

            default:
                // onHandleIntent passes only 0 or 1, so this branch is not reached from it.
                throw new IllegalArgumentException("Invalid transition: " + geofenceTransition);
        }

        // no need to make api calls
        if (newArmMode == ArmMode.Private) {
            return Completable.complete();
        }

        return M2Application
                .getCameraRepository()
                .setArmMode(cameraAreaMode.getCameraId(), newArmMode)
                .andThen(Completable.create(emitter -> {
                    if (cameraAreaMode.isNotificationsEnabled()) {
                        M2Application
                                .getManagers()
                                .getEventBus()
                                .post(new AreaModeChangedEvent(
                                        cameraAreaMode.getCameraId(), geofenceTransition, newArmMode
                                ));
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }))
                .onErrorComplete(throwable -> {
                    Logger.error(TAG, "setNewCameraMode()::Failed: " + throwable.getMessage());
                    return true;
                });
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // fromIntent can return null, for example for an intent that carries no geofencing data.
        if (geofencingEvent == null) {
            Logger.warn(TAG, "onHandleIntent()::Geofencing Event is NULL");
            return;
        }

        if (geofencingEvent.hasError()) {
            Logger.error(TAG, "onHandleIntent()::" + GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.getErrorCode()));
            // re-register the stored areas when geofencing is not available
            if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // Re-registration is subscribed without blocking, unlike the transition path, so
                // it may still be running when onHandleIntent returns.
                disposables.add(M2Application.getManagers()
                        .getGeofenceManager()
                        .registerAllZoneAreas()
                        .subscribe(() -> {
                            Logger.debug(TAG, "registerExistingAreas()::Success");
                        }, throwable -> {
                            Logger.error(TAG, "registerExistingAreas()::Failed: " + throwable.getMessage());
                        }));
            }
            return;
        }

        final int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Request ids are the area ids passed to getAreaById. onHandleIntent runs on the service's
        // worker thread, so blocking here does not touch the UI.
        List<String> triggeredAreas = Observable
                .fromIterable(geofencingEvent.getTriggeringGeofences())
                .map(Geofence::getRequestId)
                .toList()
                .blockingGet();

        // Transitions other than enter and exit, such as dwell, are logged and ignored without
        // touching any camera.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                processTriggered(triggeredAreas, 0);
                break;
            }

            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                processTriggered(triggeredAreas, 1);
                break;
            }

            default:
                Logger.warn(TAG, "onHandleIntent()::Unsupported transition: " + geofenceTransition);
        }
    }

}
