package app.events;

import app.main.core.camera.events.state.MobileStatusState;

/**
 * A camera's mobile network status.
 */
public class MobileStatus {

    private MobileStatusState state;
    private String operatorName;

    public MobileStatus(MobileStatusState state) {
        this.state = state;
    }

    public MobileStatusState getState() {
        return state;
    }

    public String getOperatorName() {
        return operatorName;
    }

    @Override
    public String toString() {
        return "MobileStatus{" + state + ", " + operatorName + "}";
    }
}
