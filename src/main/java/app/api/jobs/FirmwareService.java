package app.api.jobs;

import app.camera.model.firmware.FirmwareVersion;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;

public interface FirmwareService {

    @GET("firmware")
    Single<List<FirmwareVersion>> getAllFirmware();
}
