package app.api.recording;

import app.data.model.recording.RecordingChunk;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The files of a camera's recorded footage that end after a time, oldest first, at most limit.
 */
public interface RecordingService {

    @GET("cameras/{cameraId}/recordings/chunks")
    Single<List<RecordingChunk>> getChunks(@Path("cameraId") long cameraId, @Query("from") long from,
                                           @Query("limit") int limit);
}
