package app.camera.manager.api;

import java.util.List;
import java.util.Set;

/**
 * The activity feed's filter of each zone: selector 0 holds camera ids, selector 1 event types.
 */
public interface FeedFilterManager {

    Set<String> getFilterIds(long zoneId, int which);

    List<String> getFilterValues(long zoneId, int which);

    void release();

    void start();

    void stop();

    void saveSelectedFilters(long zoneId, int which, Set<String> ids);

    String getFilterLabel(int which, String id);
}
