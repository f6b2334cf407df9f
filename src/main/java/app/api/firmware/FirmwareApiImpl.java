package app.api.firmware;

import retrofit2.Retrofit;

public class FirmwareApiImpl implements FirmwareApi {

    public FirmwareApiImpl(Retrofit retrofit) {
    }
}
