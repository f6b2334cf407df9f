package app.device;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;

import app.camera.geofence.area.GeofenceArea;

import io.reactivex.CompletableEmitter;
import io.reactivex.SingleEmitter;

import java.io.IOException;

/**
 * Play services' tasks handed on to Rx emitters, and map cameras for geofence areas.
 */
public final class MapUtils {

    private static final double METRES_PER_DEGREE = 111_320d;

    private MapUtils() {
    }

    /**
     * A failed task fails the emitter with an IOException carrying the message and the task's
     * exception.
     */
    public static <T> void completeSingleFromTask(SingleEmitter<T> emitter, T value, Task<?> task, String message) {
        if (emitter.isDisposed()) {
            return;
        }
        if (task.isSuccessful()) {
            emitter.onSuccess(value);
        } else {
            emitter.onError(new IOException(message, task.getException()));
        }
    }

    public static void completeFromTask(CompletableEmitter emitter, Task<?> task, String message) {
        if (emitter.isDisposed()) {
            return;
        }
        if (task.isSuccessful()) {
            emitter.onComplete();
        } else {
            emitter.onError(new IOException(message, task.getException()));
        }
    }

    /**
     * A camera that shows the whole circle of the area, padding pixels inside the map's edges.
     */
    public static CameraUpdate cameraUpdateFor(GeofenceArea area, int padding) {
        double latitudeSpan = area.getRadius() / METRES_PER_DEGREE;
        double longitudeSpan = latitudeSpan / Math.cos(Math.toRadians(area.getLatitude()));
        return CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                new LatLng(area.getLatitude() - latitudeSpan, area.getLongitude() - longitudeSpan),
                new LatLng(area.getLatitude() + latitudeSpan, area.getLongitude() + longitudeSpan)), padding);
    }
}
