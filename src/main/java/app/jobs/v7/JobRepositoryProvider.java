/*
 * Creates one job repository for firmware jobs and one for Wi-Fi jobs, from one private
 * JobSubscriptionManager subclass that differs only in the class it parses and the type string it
 * matches. Live job updates come through a StompListener typed to that class. A single job is
 * fetched over REST as JSON and parsed with Gson. Account job announcements reach a repository by
 * matching the job's type.
 */
package app.jobs.v7;

import com.google.gson.Gson;

import com.norlenex.nubo.application.M2Application;

import app.camera.model.jobs.updates.FirmwareJobUpdate;
import app.events.job.FirmwareJob;
import app.mobile.core.data.model.job.wifi.WifiJob;
import app.stomp.listener.StompListener;

import io.reactivex.Single;

/**
 * The app's job repositories, one for each kind of server job.
 */
public final class JobRepositoryProvider {

    /**
     * These private fields keep the ServerJobs type so onAccountJob can call matchesJob; the
     * public fields expose only JobRepository.
     */
    private static final ServerJobs<FirmwareJobUpdate> FIRMWARE = new ServerJobs<>(FirmwareJobUpdate.class, "firmware");
    private static final ServerJobs<WifiJob> WIFI = new ServerJobs<>(WifiJob.class, "wifi");

    public static final JobRepository<FirmwareJobUpdate> FIRMWARE_JOBS = FIRMWARE;
    public static final JobRepository<WifiJob> WIFI_JOBS = WIFI;

    private JobRepositoryProvider() {
    }

    /**
     * A new job the cloud announces for the account goes to the repository of its kind.
     */
    public static void onAccountJob(FirmwareJob job) {
        // A job goes to every repository whose type string equals its own; "firmware" and "wifi"
        // differ, so at most one takes it, and a job of any other type is dropped.
        for (ServerJobs<?> jobs : new ServerJobs<?>[]{FIRMWARE, WIFI}) {
            if (jobs.matchesJob(job)) {
                jobs.pushJob(job);
            }
        }
    }

    private static final class ServerJobs<T extends FirmwareJob> extends JobSubscriptionManager<T> {

        private static final Gson GSON = new Gson();

        private final Class<T> jobClass;
        private final String jobType;

        ServerJobs(Class<T> jobClass, String jobType) {
            this.jobClass = jobClass;
            this.jobType = jobType;
        }

        @Override
        public StompListener<T> createJobListener() {
            return new StompListener<>(jobClass, this::onJobUpdate);
        }

        @Override
        public Single<T> fetchJob(long owner, String jobId) {
            return M2Application.getRestApi().getJobsService().getJob(owner, jobId)
                    .map(json -> GSON.fromJson(json, jobClass));
        }

        @Override
        public boolean matchesJob(FirmwareJob job) {
            return jobType.equals(job.getType());
        }
    }
}
