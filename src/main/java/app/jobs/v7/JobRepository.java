package app.jobs.v7;

import app.events.job.FirmwareJob;
import app.events.model.BusEventType;
import app.events.model.CameraUpdateEvent;
import app.events.model.bus.EventBus;

import io.reactivex.Flowable;

/**
 * The server jobs of one kind: each camera's current job, and the updates of the jobs followed.
 */
public interface JobRepository<T extends FirmwareJob> {

    void clearAll();

    /**
     * A job the app asked for and got back from the cloud.
     */
    void addJob(FirmwareJob job);

    Flowable<T> observeJob(long cameraId, String jobId);

    Flowable<FirmwareJob> observeJobs(long cameraId);

    void pushJob(FirmwareJob job);

    void removeJob(String jobId);

    /**
     * Asks the cloud again for the job's state, for when its updates stop coming.
     */
    void refreshJob(long cameraId, String jobId);

    /**
     * The wait for the cloud's answer is over: the camera's screens refresh from its job.
     */
    default void dismissProgressDialog(long cameraId, String jobId) {
        EventBus.BUS.post(new CameraUpdateEvent(BusEventType.Complete, cameraId));
    }
}
