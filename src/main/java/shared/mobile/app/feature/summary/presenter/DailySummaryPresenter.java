/*
 * Drives a daily summary in two phases. attach asks the media service to create the summary once
 * and caches it, then polls its status every 500 ms on an IO thread and passes each new status to
 * the view on the main thread, stopping at Success or Error. generateSummary then streams the file
 * from the summary's URL with OkHttp and reports progress from 60 to 100. detach stops only the
 * polling; a download keeps running in its own disposable set.
 */
package shared.mobile.app.feature.summary.presenter;

import app.api.media.MediaService;
import app.data.model.summary.Summary;
import app.log.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import shared.mobile.app.feature.summary.view.DailySummaryView;

/**
 * Asks the cloud for a camera's daily summary, reports its status until it is made, then
 * downloads the video, reporting progress from 60 to 100.
 */
public class DailySummaryPresenter {

    private static final String TAG = "DailySummaryPresenter";
    private static final long POLL_MS = 500;
    /**
     * Progress shown when the download begins; the bytes received fill the remaining 40 points up
     * to 100.
     */
    private static final int DOWNLOAD_START_PROGRESS = 60;

    private final MediaService service;
    private final long cameraId;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds only the status subscription, so detach can stop polling without cancelling a running
     * download.
     */
    private final CompositeDisposable statusDisposables = new CompositeDisposable();
    private DailySummaryView view;
    private long summaryTimestamp;
    /**
     * Latest known summary: set when it is created and replaced on every poll, so download reads
     * the URL from the most recent poll.
     */
    private Summary summary;

    public DailySummaryPresenter(MediaService service, long cameraId) {
        this.service = service;
        this.cameraId = cameraId;
    }

    public void setSummaryTimestamp(long timestamp) {
        summaryTimestamp = timestamp;
    }

    /**
     * The summary is asked for once; each attach follows its status again.
     */
    public void attach(DailySummaryView view) {
        this.view = view;
        // Reusing the cached summary means that attaching again after detach resumes polling the
        // same summary instead of creating a new one.
        Single<Summary> requested = summary != null ? Single.just(summary)
                : service.createSummary(cameraId, summaryTimestamp).doOnSuccess(created -> summary = created);
        statusDisposables.add(requested
                .flatMapObservable(this::observeStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStatus, this::onFailed));
    }

    public void detach() {
        statusDisposables.clear();
    }

    /**
     * Downloads the made summary into the file, with the request headers given.
     */
    public void generateSummary(File file, Map<String, String> headers) {
        disposables.add(Observable.<Integer>create(emitter -> download(file, headers, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::updateProgress, this::onDownloadFailed));
    }

    /**
     * concatMapSingle starts a request only after the previous one has answered, so polls never
     * overlap. distinctUntilChanged drops repeated statuses, and takeUntil still emits the final
     * status before completing. For example, polls returning A, A, Success emit A and then
     * Success.
     */
    private Observable<String> observeStatus(Summary requested) {
        return Observable.interval(0, POLL_MS, TimeUnit.MILLISECONDS)
                .concatMapSingle(tick -> service.getSummary(requested.getId()))
                .doOnNext(polled -> summary = polled)
                .map(Summary::getStatus)
                .distinctUntilChanged()
                .takeUntil(status -> status.equals("Success") || status.equals("Error"));
    }

    private void onStatus(String status) {
        view.onSummaryStatusChanged(status);
    }

    private void onFailed(Throwable error) {
        Logger.error(TAG, "observeStatus()::Failed", error);
        view.showSummaryFailed();
    }

    private void onDownloadFailed(Throwable error) {
        Logger.error(TAG, "generateSummary()::Failed", error);
        // A 401 answer sends the view to retry; every other error, including any that is not an
        // HTTP status, shows the failed state.
        if (error instanceof DownloadError && ((DownloadError) error).code == 401) {
            view.retrySummaryRequest();
        } else {
            view.showSummaryFailed();
        }
    }

    /**
     * Runs inside Observable.create on an IO thread, so a thrown IOException, including
     * DownloadError, becomes an onError that reaches onDownloadFailed.
     */
    private void download(File file, Map<String, String> headers, ObservableEmitter<Integer> emitter) throws IOException {
        Request.Builder request = new Request.Builder().url(summary.getUrl());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new DownloadError(response.code());
            }
            long length = response.body().contentLength();
            long read = 0;
            int reported = DOWNLOAD_START_PROGRESS;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    read += count;
                    // Maps bytes read onto the range 60 to 100. With a length of 1000 and 500
                    // bytes read, 60 + 40 * 500 / 1000 = 80. Multiplying before dividing keeps the
                    // fraction in long arithmetic. An unknown length (-1) or a length of 0 keeps
                    // the last reported value, so nothing is emitted until the final 100.
                    int progress = length > 0 ? (int) (DOWNLOAD_START_PROGRESS + (100 - DOWNLOAD_START_PROGRESS) * read / length) : reported;
                    // Only increases below 100 are emitted here, so the view receives 100 exactly
                    // once, after the file has been closed.
                    if (progress > reported && progress < 100) {
                        reported = progress;
                        emitter.onNext(progress);
                    }
                }
            }
        }
        emitter.onNext(100);
        emitter.onComplete();
    }

    /**
     * Carries the HTTP status so that onDownloadFailed can tell a 401 apart from other failures.
     */
    private static final class DownloadError extends IOException {

        final int code;

        DownloadError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
