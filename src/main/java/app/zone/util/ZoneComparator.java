/*
 * Null names are treated as empty and sort before any named zone; names that match ignoring case
 * are ordered by ascending id.
 */
package app.zone.util;

import com.norlenex.nubo.data.model.zone.Zone;

import java.util.Comparator;

/**
 * Orders zones by name, ignoring case, then by id.
 */
public class ZoneComparator implements Comparator<Zone> {

    @Override
    public int compare(Zone a, Zone b) {
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        int byName = nameA.compareToIgnoreCase(nameB);
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
