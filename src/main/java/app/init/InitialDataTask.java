/*
 * Runs an AuthenticationTask and, after a successful login, loads user rights, cameras merged with
 * their location timezones, and event types in parallel. Saving the cameras starts the zone fetch,
 * and the zone result is what reports the outcome. Login failures, empty or non-empty zones, and
 * network or other errors each map to an integer status for InitialDataListener. Rights and zone
 * results can each call the listener, so one run may report more than once. Event-type failures
 * are only logged.
 */
package app.init;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;

import sdk.util.ErrorHelper;
import app.log.Logger;
import app.events.Camera;
import app.events.EventType;
import app.data.model.rights.UserRightsConfiguration;
import app.events.util.EventTypeHelper;
import app.api.camera.CameraService;
import app.mobile.core.data.network.api.auth.listener.LoginStatus;
import app.login.AuthenticationTask;

import f.a.a_2;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InitialDataTask implements Runnable {

    private static final String TAG = "FetchInitialDataTask";

    private AuthenticationTask authTask;
    private InitialDataListener listener;

    private CompositeDisposable disposables;

    public InitialDataTask(AuthenticationTask authenticationTask, InitialDataListener listener) {
        this.authTask = authenticationTask;
        this.listener = listener;

        this.disposables = new CompositeDisposable();
    }

    @a_2
    private void saveCameras(final Camera[] cameras) {
        // The zone request is subscribed before the cameras are replaced in the repository.
        fetchZones();
        M2Application.getCameraRepository().replaceAllCameras(Arrays.asList(cameras));
    }

    @a_2
    private void onLoginStatus(LoginStatus loginStatus) {
        // The auth task is finished before any status is handled, on success and failure alike.
        authTask.finish();

        switch (loginStatus) {
            case LoginSuccess:
                loadInitialData();
                break;
            case NoInternet:
                notifyListener(4);
                break;
            case UserNotFound:
                notifyListener(5);
                break;
            case UserPassMatchError:
                notifyListener(6);
                break;
            case AccountBlocked:
                notifyListener(8);
                break;
            case FatalError:
                notifyListener(9);
                break;
            case NonFatalError:
                notifyListener(10);
                break;
            default:
                notifyListener(3);
        }
    }

    private void onUserRightsFetched(UserRightsConfiguration networkConfig) {
        Logger.info(TAG, "onUserRightsConfigurationFetched()::" + networkConfig);

        // save it instance
        M2Application.getUserRightsHolder().setConfiguration(networkConfig);
        // save to settings
        M2Application.getSettings().savePermissions(networkConfig.getPermissions());
    }

    @a_2
    private void notifyListener(int status) {
        Logger.info(TAG, "updateListener: " + status);

        listener.onResult(status);
    }

    @a_2
    private void onZonesChecked(List<Zone> zones) {
        // An empty zone list reports a different status from a non-empty one.
        if (zones.isEmpty()) {
            notifyListener(1);
        } else {
            notifyListener(0);
        }
    }

    @a_2
    private void fetchZones() {
        // Reads the account id from settings, then fetches that account's zones on the io
        // scheduler; failures go through reportError.
        disposables.add(
                M2Application
                        .getSettings()
                        .getAccountId()
                        .flatMap(accountId ->
                                M2Application
                                        .getApi()
                                        .getZoneService()
                                        .getZones(accountId))
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                this::onZonesChecked,
                                this::reportError));
    }

    @a_2
    private void fetchCameras() {
        disposables.add(loadCamerasAndLocations()
                .subscribe(this::onCamerasFetched, this::onCamerasFailed));
    }

    private Single<Camera[]> loadCamerasAndLocations() {
        CameraService cameraService = M2Application.getApi().getCameraService();

        // Both requests must succeed; if either fails, onCamerasFailed gets the error.
        return Single.zip(
                cameraService.getCameras(),
                cameraService.getLocations(),
                InitialDataTask::applyTimezones);
    }

    private void fetchEventTypes() {
        String locale = Locale.getDefault().getLanguage();

        Logger.info(TAG, "fetchEventTypes()::getEventTypesDetails for language: " + locale);

        // A details failure falls back to default event types, so only a getEventTypes failure
        // ends in the error branch.
        disposables.add(Single.zip(
                M2Application
                        .getApi()
                        .getEventTypeService()
                        .getEventTypeDetails(locale)
                        .onErrorReturn(throwable -> EventTypeHelper.defaultEventTypes()),
                M2Application
                        .getApi()
                        .getEventTypeService()
                        .getEventTypes(),
                InitialDataTask::combineEventTypes)
                .subscribe(
                        eventTypes -> {
                            Logger.info(TAG, "fetchEventTypes()::" + eventTypes);

                            M2Application.getEventTypeRepository().setEventTypeNames(eventTypes);
                        },
                        throwable -> {
                            Logger.error(TAG, "Failed to fetch event types: " + throwable.getMessage());
                        }));
    }

    private void loadInitialData() {
        // Rights, cameras and event types are requested at once, with no ordering between them.
        disposables.add(M2Application.getApi().getUserRightsService()
                .getUserRights()
                .subscribe(this::onUserRightsFetched, this::onRightsFailed));
        fetchCameras();
        fetchEventTypes();
    }

    private void onCamerasFetched(Camera[] cameras) throws Exception {
        Logger.info(TAG, "fetchCameraArray()::" + Arrays.toString(cameras));
        saveCameras(cameras);
    }

    private void onCamerasFailed(Throwable throwable) throws Exception {
        Logger.error(TAG, "Failed to fetch cameras: " + throwable.getMessage());

        reportError(throwable);
    }

    public static Camera[] applyTimezones(Camera[] cameras, Camera[] locations) throws Exception {
        // Locations are indexed by camera id; with duplicate ids, the last one wins.
        Map<Long, Camera> timezones = new HashMap<>();
        for (Camera camera : locations) {
            timezones.put(camera.getId(), camera);
        }
        // Changes the cameras in place and returns the same array. For example, location {7: tz A}
        // with cameras 7 and 8 gives camera 7 tz A and leaves 8 unchanged.
        for (Camera camera : cameras) {
            if(timezones.containsKey(camera.getId())) {
                camera.setTimezone(timezones.get(camera.getId()).getTimezone());
                System.out.println("Camera: " + camera.getId() + " Timezone: " + camera.getTimezone());
            }
        }
        return cameras;
    }

    public static List combineEventTypes(List eventTypeDetails, List eventTypes) throws Exception {
        // Details are keyed by type string (the last duplicate wins) and stored in the repository
        // as a side effect; the second list is returned unchanged.
        Map<String, EventType> details = new HashMap<>();

        for (EventType each : (List<EventType>) eventTypeDetails) {
            details.put(each.getType(), each);
        }

        M2Application.getEventTypeRepository().setEventTypes(details);

        return eventTypes;
    }

    private void onRightsFailed(Throwable throwable) throws Exception {
        Logger.error(TAG, "getUserRights()::Failed: " + throwable.getMessage());

        reportError(throwable);
    }
    
    private void reportError(Throwable throwable) {
        // Network errors get their own status; every other failure shares one.
        if (ErrorHelper.isNetworkError(throwable)) {
            notifyListener(4);
        } else {
            notifyListener(2);
        }
    }

    @Override
    public void run() {
        // The listener is set before run(), so the login result has somewhere to go.
        authTask.setListener(this::onLoginStatus);
        authTask.run();
    }
}
