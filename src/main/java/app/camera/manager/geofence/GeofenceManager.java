package app.camera.manager.geofence;

import com.google.android.gms.maps.model.LatLng;

import app.camera.geofence.area.GeofenceArea;
import app.camera.geofence.mode.CameraAreaMode;
import app.events.Camera;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

/**
 * Each zone's geofence area, and each camera's home and away modes and flags for it.
 */
public interface GeofenceManager {

    Single<GeofenceArea> getAreaById(String requestId);

    Single<GeofenceArea> getGeofenceArea(long zoneId);

    Single<List<CameraAreaMode>> getZoneCameraModes(long zoneId);

    Completable setNotificationsEnabled(long cameraId, boolean enabled);

    Completable setAwayMode(long cameraId, Camera.ArmMode newMode);

    Completable setHomeMode(long cameraId, Camera.ArmMode newMode);

    Single<Camera.ArmMode> getAwayMode(long cameraId);

    Single<Camera.ArmMode> getHomeMode(long cameraId);

    Single<Boolean> isNotificationsEnabled(long cameraId);

    Completable setGeofencingEnabled(long cameraId, boolean enabled);

    Single<Boolean> isGeofencingEnabled(long cameraId);

    /**
     * Registers the zone's area with Play services and stores it; emits its request id.
     */
    Single<String> registerArea(long zoneId, LatLng latLng, float radius);

    Completable unregisterArea(String requestId);

    Completable registerAllZoneAreas();

    void start();

    void stop();

    void onCamerasMovedToZone(List<Long> cameraIds, long newZoneId);

    void release();
}
