/*
 * Callback that receives a capture state as a plain int.
 */
package app.audio.listener;

public interface AudioStateListener {

    void onStateChanged(int state);
}
