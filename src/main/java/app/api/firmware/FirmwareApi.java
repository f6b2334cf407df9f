package app.api.firmware;

import app.camera.model.firmware.FirmwareVersion;
import app.camera.model.jobs.updates.FirmwareJobUpdate;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FirmwareApi {

    @GET("cameras/{cameraId}/firmware")
    Single<FirmwareVersion> getFirmwareVersion(@Path("cameraId") long cameraId);

    /**
     * Starts the upgrade to the available version; the cloud answers with its job.
     */
    @POST("cameras/{cameraId}/firmware/upgrade")
    Single<FirmwareJobUpdate> requestUpgrade(@Path("cameraId") long cameraId);
}
