/*
 * Pages through one camera's events from EventApi, passes each page to the EventManager, and
 * tracks each camera's fetch state in fetchStates: 0 not started, 1 in progress, 2 complete. A
 * first fetch asks for all events; a refresh asks only for events since the manager's latest date.
 * Paging follows the URL in the Link response header, stored per camera in nextLinks under lock.
 * Paging stops when the header is missing, a page is empty, or a response is an error.
 */
package app.events.fetch;

import android.text.TextUtils;
import android.util.LongSparseArray;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.log.Logger;
import app.data.manager.contract.EventManager;
import app.data.manager.contract.UserRightsManager;
import app.api.event.EventApi;
import app.report.ErrorReporter;
import app.ui.notice.ErrorSink;
import app.util.ThreadUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import retrofit2.adapter.rxjava2.Result;

public final class EventFetcherImpl extends BaseFetcher {

    private static final String TAG = "EventFetcherImpl";

    private static final String LINK_HEADER = "Link";

    /**
     * Number of events requested per page on the first request of a fetch.
     */
    private static final int BATCH_SIZE = 200;

    private final EventApi api;

    @Override
    public void clear() {
        super.clear();
        synchronized (lock) {
            // Stored links are dropped with the rest of the fetch state, so the next fetch starts
            // from the first query.
            nextLinks.clear();
        }
    }

    public EventFetcherImpl(final EventApi api, final EventManager manager) {
        this.api = api;
        this.eventManager = manager;
    }

    private void installErrorHandler() {
        ThreadUtils.post(new ErrorReporter(new ErrorSink()));
    }

    /**
     * Observable.range only drives the loop. concatMap sends one request per number and waits for
     * it to finish before the next, and takeUntil completes after the page for which isDone
     * returns true.
     */
    private void fetchAll(final long cameraId, final boolean fetchAll) {

        disposables.add(Observable
                .range(0, Integer.MAX_VALUE)
                .concatMap(currentBatchNumber -> fetchBatch(cameraId, fetchAll))
                .takeUntil((Result<List<CameraEvent>> result) -> isDone(cameraId, result))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                            // Do nothing
                        },
                        throwable -> onFetchError(cameraId, throwable),
                        () -> onFetchFinished(cameraId))
        );
    }

     private String parseNextLink(final String linkHeader) {
        // Takes the text between the first '<' and the first '>'; for example, "<a/b>; rel=next"
        // gives "a/b". A header without both brackets makes substring throw inside takeUntil,
        // which ends the fetch through onFetchError.
        return linkHeader.substring(linkHeader.indexOf('<') + 1, linkHeader.indexOf('>'));
    }

    /**
     * A stored link takes priority over fetchAll, so a fetch that resumes continues from that link
     * whichever mode was requested.
     */
    private Observable<Result<List<CameraEvent>>> fetchBatch(final long cameraId, final boolean fetchAll) {
        // Fetch next link for the same cameraId
        final String nextLink;
        synchronized (lock) {
            nextLink = nextLinks.get(cameraId);
        }
        if (nextLink == null) {
            return fetchAll ? api.getEvents(
                    EventFetcherImpl.BATCH_SIZE,
                    Collections.singletonList(cameraId),
                    M2Application.getApiSession().getAccessToken())
                    .toObservable() : api.getEventsSince(
                    EventFetcherImpl.BATCH_SIZE,
                    Collections.singletonList(cameraId),
                    M2Application.getApiSession().getAccessToken(), eventManager.getLatestDate())
                    .toObservable();
        } else {
            return api.getEventsByLink(
                    nextLink)
                    .toObservable();
        }
    }

     /**
      * Besides deciding when to stop, this adds each page to the manager and stores the next link.
      * An error Result or a null body stops paging, but the stream still completes normally, so
      * onFetchFinished marks the camera complete.
      */
     private boolean isDone(final long cameraId, final Result<List<CameraEvent>> result) {
        if (result.isError()) {
            Logger.exception(TAG, "processBatch()::Failed", result.error());
            return true;
        }

        final List<CameraEvent> events = result.response().body();
        if (events == null) {
            Logger.error(TAG, "processBatch()::Failed: Response (events list) is null");
            return true;
        }

        eventManager.addEvents(events);
        Logger.info(TAG, "processBatch()::" + cameraId + "::Fetched " + events.size() + " events");

        final String linkHeader = result.response().headers().get(LINK_HEADER);
        // Either condition removes the stored link, so the next fetch for this camera starts again
        // from a query.
        if (TextUtils.isEmpty(linkHeader) || events.isEmpty()) {
            synchronized (lock) {
                nextLinks.remove(cameraId);
            }
            return true;
        } else {
            final String nextLink = parseNextLink(linkHeader);

            synchronized (lock) {
                nextLinks.put(cameraId, nextLink); // extract and store link for the next (previous) batch
            }
            return false;
        }
    }

    private void onFetchFinished(final long cameraId) {
        Logger.verbose(TAG, "onFetchComplete()::" + cameraId);
        synchronized (lock) {
            // State 2 makes the next fetch() for this camera start a refresh since the latest
            // date.
            fetchStates.put(cameraId, 2);
        }
        installErrorHandler();
    }

    private void onFetchError(final long cameraId, final Throwable error) {
        Logger.error(TAG, "onError()::" + cameraId + "::Failed: " + error.getMessage());

        // Adding an empty list still makes the manager emit its current list to subscribers.
        eventManager.addEvents(Collections.emptyList());
        // Reset to "not started" so that the next fetch starts over
        synchronized (lock) {
            fetchStates.put(cameraId, 0);
        }
    }

    @Override
    public void fetch(final List<Long> cameraIds, UserRightsManager userRightsManager) {
        // Without full or view access nothing is fetched and no state changes.
        if (!userRightsManager.getRights().hasFullAccess() && !userRightsManager.getRights().hasViewAccess()) {
            return;
        }
        synchronized (lock) {
            for (Long id : cameraIds) {
                final String cameraLabel = M2Application.getCameraRepository().getCameraNameById(id) + "::" + id;
                // An id with no recorded state defaults to 0 and starts a full fetch.
                switch (fetchStates.get(id, 0)) {
                    case 0: // Not started
                        Logger.info(TAG, "fetch()::Start::" + cameraLabel);
                        // Initiate fetch
                        fetchStates.put(id, 1);
                        fetchAll(id, true);
                        break;
                    case 2: // Complete
                        Logger.info(TAG, "fetch()::Complete::" + cameraLabel);
                        // Refresh
                        fetchStates.put(id, 1);
                        fetchAll(id, false);
                        break;
                    case 1: // In progress
                        Logger.info(TAG, "fetch()::In progress::" + cameraLabel);
                        // Do nothing, wait
                        break;
                }
            }
        }
    }

    // Stores "next" link for each camera in order to resume fetch from
    // the next part later; guarded by lock, as the cameras' fetches run on several threads
    private final LongSparseArray<String> nextLinks = new LongSparseArray<>();

    private final EventManager eventManager;
}
