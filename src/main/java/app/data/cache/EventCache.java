/*
 * Keeps camera events in a map keyed by event id. Every method is synchronized on the cache, so
 * calls from different threads do not interleave.
 */
package app.data.cache;

import com.norlenex.nubo.data.model.events.CameraEvent;

import app.zone.util.EventTimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events in memory by id; getAll() gives them newest first.
 */
public class EventCache {

    private final Map<Long, CameraEvent> events = new HashMap<>();

    public synchronized List<CameraEvent> getAll() {
        // A new list is built on each call, so sorting it or changing it later leaves the map
        // untouched.
        List<CameraEvent> all = new ArrayList<>(events.values());
        Collections.sort(all, new EventTimeComparator());
        return all;
    }

    public synchronized boolean contains(long eventId) {
        return events.containsKey(eventId);
    }

    public synchronized CameraEvent get(long eventId) {
        return events.get(eventId);
    }

    /**
     * A fetched copy of a cached event keeps what this device knows of it: its downloaded clip.
     */
    public synchronized void putAll(List<CameraEvent> list) {
        for (CameraEvent event : list) {
            // put returns the event it replaced, or null for a new id; the later event with a
            // given id always wins.
            CameraEvent cached = events.put(event.getId(), event);
            // Carries data over only when the new copy has no file path, and skips putting the
            // same object twice. For example, cached event 7 has a clip and a fetched event 7 has
            // a null path, so the new object takes the old path and progress.
            if (cached != null && cached != event && event.getFilePath() == null) {
                event.setFilePath(cached.getFilePath());
                event.setDownloadProgress(cached.getDownloadProgress());
            }
        }
    }

    public synchronized void remove(long eventId) {
        events.remove(eventId);
    }

    public synchronized void removeAll(List<Long> eventIds) {
        for (Long id : eventIds) {
            events.remove(id);
        }
    }

    public synchronized void clear() {
        events.clear();
    }
}
