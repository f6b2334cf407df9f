package app.data.manager.contract;

import app.data.model.recording.Recording;

import java.util.List;

/**
 * Keeps the recordings fetched for each camera.
 */
public interface RecordingManager {

    /**
     * The start of the camera's latest stored recording, or 0 when there is none.
     */
    long getLatestRecordingTime(long cameraId);

    void addRecordings(long cameraId, List<Recording> recordings);
}
