package app.mobile.core.ui.live.dashboard.player.view;

import sdk.player.AudioDuplexMode;

/**
 * A camera row as its player reports to it.
 */
public interface PlayerView {

    void startAudio(AudioDuplexMode method);

    void showUpdating();

    void showSpeakNow();

    void showListenNow();

    void showMicError();

    void showUnavailable();

    void showConnecting();

    void hideStatus();
}
