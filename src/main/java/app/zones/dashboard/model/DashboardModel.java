package app.zones.dashboard.model;

import com.norlenex.nubo.data.model.zone.Zone;

import app.events.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The zones of the dashboard with the cameras the app holds for them.
 */
public class DashboardModel {

    private final List<Zone> zones;
    private final List<Camera> cameras;

    public DashboardModel(List<Zone> zones) {
        this(zones, Collections.emptyList());
    }

    public DashboardModel(List<Zone> zones, List<Camera> cameras) {
        this.zones = zones;
        this.cameras = cameras;
    }

    public List<Zone> getZones() {
        return zones;
    }

    /**
     * The zone's cameras that the app holds.
     */
    public List<Camera> getLinks(long zoneId) {
        List<Camera> links = new ArrayList<>();
        for (Camera camera : cameras) {
            if (camera.getZoneId() == zoneId) {
                links.add(camera);
            }
        }
        return links;
    }

    /**
     * The zone with this id, or null.
     */
    public Zone getZone(long zoneId) {
        for (Zone zone : zones) {
            if (zone.getId() == zoneId) {
                return zone;
            }
        }
        return null;
    }

    /**
     * How many cameras the zone holds on the server.
     */
    public long getNestCount(long zoneId) {
        Zone zone = getZone(zoneId);
        return zone != null ? zone.getCameraIds().size() : 0;
    }

    @Override
    public DashboardModel clone() {
        return new DashboardModel(new ArrayList<>(zones), new ArrayList<>(cameras));
    }

    /**
     * The zones whose name, or one of whose cameras' names, holds the query, ignoring case.
     */
    public DashboardModel filter(String query) {
        String needle = query.toLowerCase(Locale.getDefault());
        List<Zone> matches = new ArrayList<>();
        for (Zone zone : zones) {
            if (matches(zone.getName(), needle) || anyCameraMatches(zone.getId(), needle)) {
                matches.add(zone);
            }
        }
        return new DashboardModel(matches, cameras);
    }

    private boolean anyCameraMatches(long zoneId, String needle) {
        for (Camera camera : getLinks(zoneId)) {
            if (matches(camera.getName(), needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String name, String needle) {
        return name != null && name.toLowerCase(Locale.getDefault()).contains(needle);
    }
}
