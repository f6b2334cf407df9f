/*
 * Tracks camera jobs per camera and per job id by combining REST fetches with STOMP subscriptions.
 * observeJobs fetches a camera's jobs, keeps those the subclass predicate accepts, picks one
 * current job and emits it once per id into that camera's stream. observeJob gives a per-job
 * stream and queues a STOMP subscription on a single-thread executor, which also fetches the job
 * once and routes it through onJobUpdate. The jobIds set is shared by pushJob, emitNewJob and
 * onJobUpdate to suppress repeats, and clearAll tears subscriptions down and resets the executor
 * and pending fetches.
 */
package app.jobs.v7;

import android.text.TextUtils;
import android.util.LongSparseArray;

import com.norlenex.nubo.application.M2Application;

import app.events.job.FirmwareJob;
import app.log.Logger;
import app.stomp.StompClient;
import app.stomp.StompClientImpl;
import app.stomp.StompEnvironment;
import app.stomp.listener.StompListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class manages all subscriptions in STOMP API for camera jobs.
 */
public abstract class JobSubscriptionManager<T extends FirmwareJob>
                                                        implements JobRepository<T> {

    /**
     * One shared STOMP client serves every subscription made here.
     */
    private final StompClient stompClient = StompClientImpl.INSTANCE;
    /**
     * A single thread runs subscribe and unsubscribe tasks in the order they were queued; the
     * field is not final because clearAll replaces it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * One PublishSubject per camera; it keeps no history, so an observer sees only jobs emitted
     * after it subscribes.
     */
    private final LongSparseArray<PublishSubject<FirmwareJob>> subjectsByCamera = new LongSparseArray<>();
    /**
     * The boolean returned by add is the repeat test in emitNewJob and pushJob; onJobUpdate and
     * removeJob take ids out again.
     */
    private final Set<String> jobIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * A BehaviorSubject, so a new observer of a job first receives that job's latest update.
     */
    private final Map<String, BehaviorSubject<T>> jobSubjects = new HashMap<>();
    /**
     * Read and written under this object's lock: subscribeJob runs on the executor, removeJob and
     * clearAll on the caller's thread.
     */
    private final Map<String, String> subscriptionIds = new HashMap<>();

    public abstract StompListener<T> createJobListener();
    public abstract Single<T> fetchJob(long owner, String jobId);
    public abstract boolean matchesJob(FirmwareJob job);

    /**
     * current job is the latest started job, or the earliest scheduled one if no job has started.
     */
    private FirmwareJob chooseCurrentJob(List<FirmwareJob> jobs) {
        FirmwareJob lastJob = selectLatestJob(jobs);
        FirmwareJob upcomingJob = selectEarliestJob(jobs);
        // Example: jobs started at t=1 and t=3 plus one scheduled for t=5 give the t=3 job; only
        // jobs scheduled for t=5 and t=2 give the t=2 job; with neither kind the result is
        // FirmwareJob.EMPTY.
        if (lastJob == null && upcomingJob == null) {
            return FirmwareJob.EMPTY;
        } else {
            return lastJob != null ? lastJob : upcomingJob;
        }
    }

    private FirmwareJob selectEarliestJob(List<FirmwareJob> jobs) {
        FirmwareJob upcoming = null;
        for (FirmwareJob j : jobs) {
            if (j.isScheduled()) {
                // The strict after keeps the earlier one in the list when two scheduled times are
                // equal.
                if (upcoming == null || upcoming.getScheduledAt().after(j.getScheduledAt())) {
                    upcoming = j;
                }
            }
        }
        return upcoming;
    }

    private FirmwareJob selectLatestJob(List<FirmwareJob> jobs) {
        FirmwareJob last = null;
        for (FirmwareJob j : jobs) {
            if (j.isStarted()) {
                // The strict before keeps the earlier one in the list when two start times are
                // equal.
                if (last == null || last.getStartedAt().before(j.getStartedAt())) {
                    last = j;
                }
            }
        }
        return last;
    }

    private Single<FirmwareJob> fetchJobs(long owner) {
        // Lists the camera's jobs over REST, keeps those matchesJob accepts, and reduces them to
        // one current job.
        return M2Application.getRestApi().getJobsService().getJobs(owner)
                .flatMap(this::filterServerJobs)
                .map(this::chooseCurrentJob);
    }

    /**
     * Filter server jobs with configured predicate.
     */
    private SingleSource<List<FirmwareJob>> filterServerJobs(List<FirmwareJob> jobs) throws Exception {
        return Observable.fromIterable(jobs).filter(this::matchesJob).toList();
    }

    private void emitNewJob(final long owner, FirmwareJob j) throws Exception {
        // only emit job if it has not been emitted yet.
        if (jobIds.add(j.getId())) {
            // Relies on observeJobs having created the camera's subject before it subscribed to
            // this fetch.
            subjectsByCamera.get(owner).onNext(j);
        }
    }

    private synchronized void subscribeJob(final String jobId, final long owner) {
        // Only the first call per job id subscribes; if subscribe returns null, no entry is
        // stored, so a later observeJob tries again.
        if (subscriptionIds.get(jobId) == null) {
            String subscriptionId = stompClient.subscribe(createJobListener(), StompEnvironment.current(), jobId);

            if (subscriptionId != null) {
                subscriptionIds.put(jobId, subscriptionId);
                // The fetched job goes through onJobUpdate like any other update.
                disposables.add(fetchJob(owner, jobId).subscribe(this::onJobUpdate,
                        e -> Logger.warn("JobSubscriptionManager", "subscribeJob()::Failed: " + e.getMessage())));
            }
        }
    }

    private void unsubscribeJob(final String jobId, final String stompSubscriptionId) {
        stompClient.unsubscribe(jobId, stompSubscriptionId);
    }

    /**
     * Removes all job subscriptions and clears the emitted jobs and disposables.
     */
    @Override
    public synchronized void clearAll() {
        // remove all job subscriptions
        for (String jobId : new ArrayList<>(subscriptionIds.keySet())) {
            // Loops over a copy of the keys because removeJob removes from subscriptionIds; the
            // nested synchronized call is allowed because Java monitors are reentrant.
            removeJob(jobId);
        }

        jobIds.clear();
        // shutdown still runs the unsubscribe tasks removeJob has just queued but accepts no new
        // ones; the new executor serves later calls.
        executor.shutdown();
        executor = Executors.newSingleThreadExecutor();
        // clear disposes pending fetches but, unlike dispose, leaves the container usable for
        // later ones.
        disposables.clear();
    }

    @Override
    public void addJob(FirmwareJob job) {
        // Emits the job to its camera's observers and records its id, so a later emitNewJob of the
        // same id is skipped.
        pushJob(job);
        dismissProgressDialog(job.getCameraId(), job.getId());
    }

    @f.a.a_2
    @Override
    public Flowable<T> observeJob(final long cameraId, final String jobId) {
        // The subject exists before the subscription task is queued, so an update from that task's
        // fetch finds it.
        if (jobSubjects.get(jobId) == null) {
            jobSubjects.put(jobId, BehaviorSubject.<T>create());
        }

        // Repeated calls for one job queue extra tasks; subscribeJob makes them do nothing once a
        // subscription id is stored.
        executor.execute(() -> subscribeJob(jobId, cameraId));

        return jobSubjects.get(jobId).toFlowable(BackpressureStrategy.LATEST);
    }

    @f.a.a_2
    @Override
    public Flowable<FirmwareJob> observeJobs(final long cameraId) {
        if (subjectsByCamera.get(cameraId) == null) {
            subjectsByCamera.put(cameraId, PublishSubject.create());
        }

        // Each call starts a new fetch; a job already emitted is skipped by emitNewJob.
        disposables.add(fetchJobs(cameraId).subscribe(job -> emitNewJob(cameraId, job),
                e -> Logger.warn("JobSubscriptionManager", "observeJobs()::Failed: " + e.getMessage())));

        // With LATEST, only the newest undelivered item is kept when the subscriber lags.
        return subjectsByCamera.get(cameraId).toFlowable(BackpressureStrategy.LATEST);
    }

    @f.a.a_2
    @Override
    public void pushJob(FirmwareJob job) {
        // only push job if it has not been pushed yet.
        if (jobIds.add(job.getId())) {
            // The int camera id is widened to long for the LongSparseArray key.
            int cameraId = job.getCameraId();

            if (subjectsByCamera.get(cameraId) == null) {
                subjectsByCamera.put(cameraId, PublishSubject.<FirmwareJob>create());
            }

            subjectsByCamera.get(cameraId).onNext(job);
        }
    }

    @Override
    public synchronized void removeJob(final String jobId) {
        if (TextUtils.isEmpty(jobId)) {
            return;
        }

        // Taking the id out here means a second removeJob for the same job finds nothing and
        // queues no further unsubscribe.
        String stompSubscriptionId = subscriptionIds.remove(jobId);

        if (!TextUtils.isEmpty(stompSubscriptionId)) {
            executor.execute(() -> unsubscribeJob(jobId, stompSubscriptionId));
        }

        jobSubjects.remove(jobId);
        // Forgetting the id lets a later pushJob with the same id emit again.
        jobIds.remove(jobId);
    }

    @Override
    public void refreshJob(long cameraId, String jobId) {
        // Fetches once and leaves the STOMP subscription as it is.
        disposables.add(fetchJob(cameraId, jobId).subscribe(this::onJobUpdate,
                e -> Logger.warn("JobSubscriptionManager", "refreshJob()::Failed: " + e.getMessage())));
    }

    public void onJobUpdate(T job) {
        String jobId = job.getId();
        // a scheduled job is only forwarded if its id was still known; the id is forgotten then
        if (job.isScheduled() && !jobIds.remove(jobId)) {
            return;
        }

        // Updates for jobs no one has observed through observeJob are dropped, and non-scheduled
        // updates skip the id check. Example: after pushJob of scheduled job X, the first
        // scheduled update of X removes X's id and is forwarded, and a second one is dropped.
        if (jobSubjects.get(job.getId()) != null) {
            jobSubjects.get(job.getId()).onNext(job);
        }
    }
}
