package app.api.recording;

import retrofit2.Retrofit;

public class RecordingServiceImpl implements RecordingService {

    public RecordingServiceImpl(Retrofit retrofit) {
    }
}
