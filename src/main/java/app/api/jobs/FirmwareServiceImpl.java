/*
 * Forwards the firmware catalogue read and the per-camera job reads to a Retrofit proxy of
 * FirmwareService made in the constructor.
 */
package app.api.jobs;

import com.google.gson.JsonObject;

import app.camera.model.firmware.FirmwareVersion;
import app.events.job.FirmwareJob;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class FirmwareServiceImpl implements FirmwareService {

    private final FirmwareService api;

    public FirmwareServiceImpl(Retrofit retrofit) {
        api = retrofit.create(FirmwareService.class);
    }

    @Override
    public Single<List<FirmwareVersion>> getAllFirmware() {
        return api.getAllFirmware();
    }

    @Override
    public Single<List<FirmwareJob>> getJobs(long cameraId) {
        return api.getJobs(cameraId);
    }

    @Override
    public Single<JsonObject> getJob(long cameraId, String jobId) {
        // The job comes back as a raw JsonObject and is not decoded here. Retrofit URL-encodes the
        // jobId into the path.
        return api.getJob(cameraId, jobId);
    }
}
