package app.api.media;

import app.data.model.summary.Summary;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The daily summaries: a video of a camera's smart detection events in the 24 hours up to a time.
 */
public interface MediaService {

    @FormUrlEncoded
    @POST("cameras/{cameraId}/summaries")
    Single<Summary> createSummary(@Path("cameraId") long cameraId, @Field("timestamp") long timestamp);

    @GET("summaries/{summaryId}")
    Single<Summary> getSummary(@Path("summaryId") long summaryId);
}
