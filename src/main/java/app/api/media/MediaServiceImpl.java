/*
 * Forwards summary requests to a Retrofit proxy of the same MediaService interface and returns
 * each proxy Single unchanged.
 */
package app.api.media;

import app.data.model.summary.Summary;

import io.reactivex.Single;

import retrofit2.Retrofit;

public class MediaServiceImpl implements MediaService {

    private final MediaService api;

    public MediaServiceImpl(Retrofit retrofit) {
        // Retrofit builds the proxy from the interface's declared requests.
        api = retrofit.create(MediaService.class);
    }

    @Override
    public Single<Summary> createSummary(long cameraId, long timestamp) {
        return api.createSummary(cameraId, timestamp);
    }

    @Override
    public Single<Summary> getSummary(long summaryId) {
        return api.getSummary(summaryId);
    }
}
