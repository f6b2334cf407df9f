/*
 * Extends a firmware job with a nested State that holds the upgrade status and a progress value.
 * Both are read only through getters, and nothing in this class assigns them.
 */
package app.camera.model.jobs.updates;

import app.camera.events.FirmwareUpdateStatus;
import app.events.job.FirmwareJob;

/**
 * A firmware upgrade job with the phase the upgrade has reached.
 */
public class FirmwareJobUpdate extends FirmwareJob {

    public static class State {

        private FirmwareUpdateStatus status;
        private int progress;

        public FirmwareUpdateStatus getStatus() {
            return status;
        }

        public int getProgress() {
            return progress;
        }
    }

    private State state;

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        // A state with progress 40 appends its status and then " 40%". A null state appends the
        // text "null".
        return super.toString() + " " + (state == null ? null : state.status + " " + state.progress + "%");
    }
}
