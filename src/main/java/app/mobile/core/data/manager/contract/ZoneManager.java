/*
 * Contract for the account's zones. observeZones streams the zone list, and getZones returns it
 * synchronously. Creating, renaming, deleting and moving cameras each return a Single with the
 * result.
 */
package app.mobile.core.data.manager.contract;

import com.norlenex.nubo.data.model.zone.Zone;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public interface ZoneManager {

    Single<Long> createDefaultZone();

    Observable<List<Zone>> observeZones();

    void destroy();

    void notifyZonesChanged();

    void refresh();

    void reset();

    List<Zone> getZones();

    Single<Boolean> deleteZone(long zoneId);

    Single<Boolean> moveCamerasToZone(long zoneId, List<Long> cameraIds);

    Single<Long> createZoneByName(String name);

    Single<Long> createZone(String name, String email, String status);

    /**
     * Emits the new name, which the settings presenter shows on success.
     */
    Single<String> renameZone(long zoneId, String newName);

    void updateZone(Zone zone);

    Single<List<Zone>> loadZones();
}
