package app.audio.capture;

/**
 * The microphone, read in frames; state 0 capturing, 1 stopped, 2 failed.
 */
public interface AudioCapture {

    int getState();

    void start();

    void stop();
}
