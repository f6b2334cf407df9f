/*
 * Forwards firmware version reads and upgrade requests to a Retrofit proxy of FirmwareApi built in
 * the constructor, and returns each Single unchanged.
 */
package app.api.firmware;

import app.camera.model.firmware.FirmwareVersion;
import app.camera.model.jobs.updates.FirmwareJobUpdate;

import io.reactivex.Single;

import retrofit2.Retrofit;

public class FirmwareApiImpl implements FirmwareApi {

    private final FirmwareApi api;

    public FirmwareApiImpl(Retrofit retrofit) {
        api = retrofit.create(FirmwareApi.class);
    }

    @Override
    public Single<FirmwareVersion> getFirmwareVersion(long cameraId) {
        return api.getFirmwareVersion(cameraId);
    }

    @Override
    public Single<FirmwareJobUpdate> requestUpgrade(long cameraId) {
        // Each subscription sends a new POST, so resubscribing requests the upgrade again.
        return api.requestUpgrade(cameraId);
    }
}
