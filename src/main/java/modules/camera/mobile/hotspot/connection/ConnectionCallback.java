/*
 * Receives connection progress from HotspotManagerImpl; onConnectStarted and onUnavailable have
 * empty defaults, so implementing them is optional.
 */
package modules.camera.mobile.hotspot.connection;

import android.net.Network;

public interface ConnectionCallback {

    default void onConnectStarted() {
    }

    void onConnected(Network network);

    void onDisconnected();

    default void onUnavailable() {
    }
}
