/*
 * Forwards recording queries to a Retrofit proxy of RecordingApi. Arguments go in the order camera
 * id, limit, since, unlike RecordingService, which takes from and then limit.
 */
package app.api.sensor;

import app.data.model.recording.Recording;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class RecordingApiImpl implements RecordingApi {

    private final RecordingApi api;

    public RecordingApiImpl(Retrofit retrofit) {
        api = retrofit.create(RecordingApi.class);
    }

    @Override
    public Single<List<Recording>> getRecordings(long cameraId, int limit, long since) {
        return api.getRecordings(cameraId, limit, since);
    }
}
