/*
 * Fetches one camera's recordings from RecordingApi in pages of 50 and passes each page to the
 * RecordingManager, using the same per-camera state cycle as the event fetcher. Each page starts
 * from the manager's latest recording time for that camera, so moving forward depends on
 * addRecordings advancing that time. Paging stops at the first page shorter than PAGE_SIZE or at
 * the first error.
 */
package app.events.fetch;

import com.norlenex.nubo.application.M2Application;

import app.log.Logger;
import app.data.manager.contract.RecordingManager;
import app.data.manager.contract.UserRightsManager;
import app.data.model.recording.Recording;
import app.api.sensor.RecordingApi;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public final class RecordingFetcherImpl extends app.events.fetch.BaseFetcher {

    private static final String TAG = "RecordingFetcherImpl";

    private static final int PAGE_SIZE = 50;

    private final RecordingApi api;

    public RecordingFetcherImpl(final RecordingApi api, final RecordingManager manager) {
        this.api = api;
        this.recordingManager = manager;
    }

    /**
     * The latest recording time is read when this method is called for each page, so it includes
     * pages saved before it.
     */
    private Observable<List<Recording>> fetchPage(final long cameraId) {
        return api
                .getRecordings(cameraId, PAGE_SIZE, recordingManager.getLatestRecordingTime(cameraId))

                .subscribeOn(Schedulers.io()).toObservable();
    }

    /**
     * concatMap asks for the next page only after the previous one is finished. takeUntil
     * completes after a short page, and errors go to onFetchError, which resets the state.
     */
    private void fetchAll(final long cameraId) {
        disposables.add(Observable
                .range(0, Integer.MAX_VALUE)
                .concatMap(currentBatchNumber -> fetchPage(cameraId))
                .takeUntil((List<Recording> result) -> saveRecordings(cameraId, result))
                .observeOn(Schedulers.io())
                .subscribe(
                        result -> {
                            // Do nothing
                        },
                        throwable -> onFetchError(cameraId, throwable),
                        () -> onFetchFinished(cameraId))
        );
    }

    // Returns true when the page was the last one
    private boolean saveRecordings(final long cameraId, final List<Recording> recordings) {
        recordingManager.addRecordings(cameraId, recordings);
        // Example: 50 recordings means keep going; 49 or 0 means stop. A camera with exactly 100
        // recordings needs a third, empty request to stop.
        return recordings.size() < PAGE_SIZE;
    }

    private void onFetchFinished(final long cameraId) {
        Logger.verbose(TAG, "onFetchComplete()::" + cameraId);
        fetchStates.put(cameraId, 2);
    }

    private void onFetchError(final long cameraId, final Throwable error) {
        Logger.error(TAG, "onError()::" + cameraId + "::Failed: " + error.getMessage());

        // The manager gets an empty list for this camera, and the state goes back to 0 so the next
        // fetch starts over.
        recordingManager.addRecordings(cameraId, Collections.<Recording>emptyList());
        // Reset to "not started" so that the next fetch starts over
        fetchStates.put(cameraId, 0);
    }

    @Override
    public void fetch(final List<Long> cameraIds, UserRightsManager userRightsManager) {
        if (!userRightsManager.getRights().hasFullAccess() && !userRightsManager.getRights().hasViewAccess()) {
            return;
        }
        synchronized (lock) {
            for (final Long id : cameraIds) {
                final String cameraLabel = M2Application.getCameraRepository().getCameraNameById(id) + "::" + id;
                // Not started and complete both start the same fetchAll here, since each page
                // already begins from the latest recording time.
                switch (fetchStates.get(id, 0)) {
                    case 0: // Not started
                        Logger.info(TAG, "fetch()::Start::" + cameraLabel);
                        // Initiate fetch
                        fetchStates.put(id, 1);
                        fetchAll(id);
                        break;
                    case 2: // Complete
                        Logger.info(TAG, "fetch()::Complete::" + cameraLabel);
                        // Refresh
                        fetchStates.put(id, 1);
                        fetchAll(id);
                        break;
                    case 1: // In progress
                        Logger.info(TAG, "fetch()::In progress::" + cameraLabel);
                        // Do nothing, wait
                        break;
                }
            }
        }
    }

    /**
     * Assigned once in the constructor; every page and the latest recording time go through it.
     */
    private final RecordingManager recordingManager;
}
