/*
 * A Room row in the registered_areas table describing one circular geofence: its centre
 * coordinates, radius, transition value and owning zone. Centre and radius can be changed in
 * place, while request id, transition and zone are fixed at construction.
 */
package app.camera.geofence.area;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A zone's geofence: a circle registered with Play services under its request id.
 */
@Entity(tableName = "registered_areas")
public class GeofenceArea {

    /**
     * The request id doubles as the primary key, so the table holds at most one row per request
     * id.
     */
    @PrimaryKey
    @NonNull
    private String requestId;

    private double latitude;
    private double longitude;
    private float radius;
    private int transition;
    private long zoneId;

    /**
     * Room loads rows through this constructor, matching parameters to fields by name, so fields
     * without setters are still filled.
     */
    public GeofenceArea(@NonNull String requestId, double latitude, double longitude, float radius, int transition, long zoneId) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transition = transition;
        this.zoneId = zoneId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getTransition() {
        return transition;
    }

    public long getZoneId() {
        return zoneId;
    }
}
