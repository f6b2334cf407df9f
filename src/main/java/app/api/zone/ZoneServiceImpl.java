/*
 * Forwards each ZoneService call unchanged to a Retrofit proxy of the same interface, created in
 * the constructor. Results, including the Boolean and String replies of delete, move and rename,
 * pass through as the proxy emits them.
 */
package app.api.zone;

import com.norlenex.nubo.data.model.zone.Zone;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class ZoneServiceImpl implements ZoneService {

    private final ZoneService api;

    public ZoneServiceImpl(Retrofit retrofit) {
        api = retrofit.create(ZoneService.class);
    }

    @Override
    public Single<List<Zone>> getZones(Integer accountId) {
        // A null accountId is handed to the proxy as is.
        return api.getZones(accountId);
    }

    @Override
    public Single<Zone> createZone(String name, String email, String status) {
        return api.createZone(name, email, status);
    }

    @Override
    public Single<String> renameZone(long zoneId, String name) {
        return api.renameZone(zoneId, name);
    }

    @Override
    public Single<Boolean> deleteZone(long zoneId) {
        return api.deleteZone(zoneId);
    }

    @Override
    public Single<Boolean> moveCameras(long zoneId, List<Long> cameraIds) {
        return api.moveCameras(zoneId, cameraIds);
    }
}
