/*
 * Forwards chunk queries to a Retrofit proxy of RecordingService. Camera id, start time and limit
 * fill the path and query parameters in that order.
 */
package app.api.recording;

import app.data.model.recording.RecordingChunk;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class RecordingServiceImpl implements RecordingService {

    private final RecordingService api;

    public RecordingServiceImpl(Retrofit retrofit) {
        api = retrofit.create(RecordingService.class);
    }

    @Override
    public Single<List<RecordingChunk>> getChunks(long cameraId, long from, int limit) {
        return api.getChunks(cameraId, from, limit);
    }
}
