package core.mobile.app.data.model;

/**
 * Whether a camera's microphone is on.
 */
public class MicrophoneState {

    private boolean enabled;

    public MicrophoneState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
