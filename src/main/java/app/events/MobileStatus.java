/*
 * Carries a camera's mobile connection state along with its operator name and signal strength,
 * whose levels combine a strength band with 3G or 4G.
 */
package app.events;

import app.main.core.camera.events.state.MobileStatusState;

/**
 * A camera's mobile network status.
 */
public class MobileStatus {

    public enum SignalStrength {
        Low3G,
        Low4G,
        Medium3G,
        Medium4G,
        High3G,
        High4G,
        Unknown
    }

    private MobileStatusState state;
    private String operatorName;
    private SignalStrength signalStrength;

    public MobileStatus(MobileStatusState state) {
        this.state = state;
    }

    public MobileStatusState getState() {
        return state;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * A missing signal strength reads as Unknown, so callers never get null.
     */
    public SignalStrength getSignalStrength() {
        return signalStrength == null ? SignalStrength.Unknown : signalStrength;
    }

    @Override
    public String toString() {
        return "MobileStatus{" + state + ", " + operatorName + "}";
    }
}
