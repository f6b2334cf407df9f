package app.api.sensor;

import app.data.model.recording.Recording;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * A camera's recordings that start after a time, oldest first, at most limit of them.
 */
public interface RecordingApi {

    @GET("cameras/{cameraId}/recordings")
    Single<List<Recording>> getRecordings(@Path("cameraId") long cameraId, @Query("limit") int limit,
                                          @Query("since") long since);
}
