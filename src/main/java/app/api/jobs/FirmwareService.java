package app.api.jobs;

import com.google.gson.JsonObject;

import app.camera.model.firmware.FirmwareVersion;
import app.events.job.FirmwareJob;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface FirmwareService {

    @GET("firmware")
    Single<List<FirmwareVersion>> getAllFirmware();

    @GET("cameras/{cameraId}/jobs")
    Single<List<FirmwareJob>> getJobs(@Path("cameraId") long cameraId);

    /**
     * The job as the cloud sends it; its repository reads it as its own kind of job.
     */
    @GET("cameras/{cameraId}/jobs/{jobId}")
    Single<JsonObject> getJob(@Path("cameraId") long cameraId, @Path("jobId") String jobId);
}
