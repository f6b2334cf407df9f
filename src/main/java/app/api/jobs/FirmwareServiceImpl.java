package app.api.jobs;

import app.camera.model.firmware.FirmwareVersion;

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
}
