/*
 * Base for fetchers that track each camera id's fetch state in a LongSparseArray guarded by lock,
 * and keep their Rx subscriptions in one CompositeDisposable. Subclasses implement fetch, and
 * clear resets every state and disposes every subscription.
 */
package app.events.fetch;

import android.util.LongSparseArray;

import app.data.manager.contract.UserRightsManager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * Fetch state per camera: 0 not started, 1 in progress, 2 complete.
 */
public abstract class BaseFetcher {

    protected final Object lock = new Object();

    protected final LongSparseArray<Integer> fetchStates = new LongSparseArray<>();

    protected final CompositeDisposable disposables = new CompositeDisposable();

    public abstract void fetch(List<Long> cameraIds, UserRightsManager userRightsManager);

    public void clear() {
        synchronized (lock) {
            fetchStates.clear();
        }
        disposables.clear();
    }

    public boolean isFetching(List<Long> cameraIds) {
        synchronized (lock) {
            for (Long id : cameraIds) {
                // A camera with no entry reads as 0, so unknown ids count as not fetching; one id
                // at 1 is enough to return true.
                if (fetchStates.get(id, 0) == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
