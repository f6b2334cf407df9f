/*
 * Holds whether the microphone is enabled; nothing here sets it.
 */
package app.core.shared.data.model;

public class MicrophoneStatus {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
