package core.mobile.app.ui.player.listener;

import app.log.Logger;
import sdk.player.StreamPlayer;
import sdk.player.StreamPlayerListener;

/**
 * A player listener that logs the player's status changes.
 */
public abstract class BasePlayerListener implements StreamPlayerListener {

    @Override
    public void onStatusChanged(StreamPlayer.Status status) {
        Logger.info("BasePlayerListener", "onStatusChanged()::" + status);
    }
}
