package app.api.detection;

import retrofit2.Retrofit;

public class DetectionApiImpl implements DetectionApi {

    public DetectionApiImpl(Retrofit retrofit) {
    }
}
