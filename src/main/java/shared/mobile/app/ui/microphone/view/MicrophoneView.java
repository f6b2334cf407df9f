/*
 * Callbacks for the microphone screen: current state, enabling the toggle, and error.
 */
package shared.mobile.app.ui.microphone.view;

public interface MicrophoneView {

    void onMicrophoneStateChanged(boolean microphoneEnabled);

    void enableToggle();

    void showError();
}
