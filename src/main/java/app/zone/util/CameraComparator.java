/*
 * A null name counts as an empty string, so it sorts first; names equal ignoring case fall back to
 * the id, e.g. "Door" and "door" order by id.
 */
package app.zone.util;

import java.util.Comparator;

import app.events.Camera;

/**
 * Orders cameras by name, ignoring case, then by id.
 */
public class CameraComparator implements Comparator<Camera> {

    @Override
    public int compare(Camera a, Camera b) {
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        int byName = nameA.compareToIgnoreCase(nameB);
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
