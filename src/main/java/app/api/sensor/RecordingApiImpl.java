package app.api.sensor;

import retrofit2.Retrofit;

public class RecordingApiImpl implements RecordingApi {

    public RecordingApiImpl(Retrofit retrofit) {
    }
}
