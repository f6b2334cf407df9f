/*
 * Holds each camera's recordings in a TreeMap keyed by start time. The fetcher is built with this
 * manager. addRecordings merges a page and emits the camera id on a serialized subject, and
 * observeRecordings turns each matching id into a fresh newest-first copy of that camera's list.
 */
package app.camera.manager;

import android.util.LongSparseArray;

import com.norlenex.nubo.application.M2Application;

import app.data.manager.contract.RecordingManager;
import app.data.model.recording.Recording;
import app.events.fetch.BaseFetcher;
import app.events.fetch.RecordingFetcherImpl;
import app.api.sensor.RecordingApi;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps each camera's recordings in memory, by start time, and fetches them page by page.
 */
public class RecordingManagerImpl implements RecordingManager {

    /**
     * Keyed by camera id. Each inner map orders recordings by start time, so a recording whose
     * start time is already stored replaces the old one.
     */
    private final LongSparseArray<TreeMap<Long, Recording>> recordings = new LongSparseArray<>();

    /**
     * toSerialized lets addRecordings emit from several threads without breaking the Observable
     * contract.
     */
    private final Subject<Long> updates = PublishSubject.<Long>create().toSerialized();

    private final BaseFetcher recordingFetcher;

    public RecordingManagerImpl(final RecordingApi api) {
        recordingFetcher = new RecordingFetcherImpl(api, this);
    }

    /**
     * The first fetch of a camera loads all its recordings, later ones only the newer ones.
     */
    public void fetch(final long cameraId) {
        recordingFetcher.fetch(Collections.singletonList(cameraId), M2Application.getUserRightsManager());
    }

    /**
     * The camera's recordings, newest first: the stored ones at once, then again after each page.
     */
    public Observable<List<Recording>> observeRecordings(final long cameraId) {
        // Only ids equal to cameraId pass the filter. Example: after addRecordings(7, page),
        // subscribers of camera 7 get a new list and subscribers of camera 8 get nothing.
        return updates.filter(id -> id == cameraId).startWith(cameraId).map(this::getRecordings);
    }

    @Override
    public synchronized long getLatestRecordingTime(final long cameraId) {
        final TreeMap<Long, Recording> stored = recordings.get(cameraId);
        // Returns 0 when nothing is stored, otherwise the largest start time held.
        return stored == null || stored.isEmpty() ? 0 : stored.lastKey();
    }

    @Override
    public void addRecordings(final long cameraId, final List<Recording> list) {
        synchronized (this) {
            TreeMap<Long, Recording> stored = recordings.get(cameraId);
            if (stored == null) {
                stored = new TreeMap<>();
                recordings.put(cameraId, stored);
            }
            for (final Recording recording : list) {
                stored.put(recording.getStartTime(), recording);
            }
        }
        // Emitted after the lock is released, so subscribers' getRecordings calls do not run while
        // this thread holds it.
        updates.onNext(cameraId);
    }

    private synchronized List<Recording> getRecordings(final long cameraId) {
        final TreeMap<Long, Recording> stored = recordings.get(cameraId);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored.descendingMap().values());
    }
}
