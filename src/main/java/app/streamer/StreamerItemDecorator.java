package app.streamer;

import app.api.recording.RecordingService;
import app.data.model.recording.RecordingChunk;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.TreeMap;

/**
 * The stretch of a camera's footage that the player plays as one item: the chunks fetched so far
 * from a start time, by start timestamp, and the fetch of the chunks after them.
 */
public class StreamerItemDecorator {

    private static final int PAGE_SIZE = 10;

    private final RecordingService service;
    private final long cameraId;
    private final TreeMap<Long, String> chunkUrls = new TreeMap<>();
    private long startTimestampMs;
    private long endTimestampMs;
    private boolean canFetchMore;

    private StreamerItemDecorator(RecordingService service, long cameraId, long fromMs) {
        this.service = service;
        this.cameraId = cameraId;
        this.startTimestampMs = fromMs;
        this.endTimestampMs = fromMs;
    }

    /**
     * The camera's footage from the chunk that covers fromMs on, or the next chunk after it.
     */
    public static Single<StreamerItemDecorator> load(RecordingService service, long cameraId, long fromMs) {
        StreamerItemDecorator item = new StreamerItemDecorator(service, cameraId, fromMs);
        return item.fetchNewChunks().map(chunks -> {
            if (!chunks.isEmpty()) {
                item.startTimestampMs = chunks.firstKey();
            }
            return item;
        });
    }

    public TreeMap<Long, String> getChunkUrls() {
        return chunkUrls;
    }

    public long getStartTimestampMs() {
        return startTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    /**
     * True while the last fetch filled a whole page, so more chunks may follow.
     */
    public boolean canFetchMore() {
        return canFetchMore;
    }

    /**
     * Fetches the chunks after the end, adds them, and answers with just those, on the main thread.
     */
    public Single<TreeMap<Long, String>> fetchNewChunks() {
        return service.getChunks(cameraId, endTimestampMs, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::addChunks);
    }

    private TreeMap<Long, String> addChunks(List<RecordingChunk> chunks) {
        TreeMap<Long, String> added = new TreeMap<>();
        for (RecordingChunk chunk : chunks) {
            added.put(chunk.getStartTime(), chunk.getUrl());
            endTimestampMs = Math.max(endTimestampMs, chunk.getEndTime());
        }
        chunkUrls.putAll(added);
        canFetchMore = chunks.size() == PAGE_SIZE;
        return added;
    }
}
