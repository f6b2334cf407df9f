package modules.camera.mobile.hotspot.connection;

import android.net.Network;

public interface ConnectionCallback {

    void onConnected(Network network);

    void onDisconnected();

    void onUnavailable();
}
