/*
 * Callbacks a Wi-Fi list presenter uses to update its screen. They cover the Wi-Fi switch state,
 * the fetched list, the connected network and connection changes, loading, and separate errors for
 * forgetting, connecting and unknown failures.
 */
package shared.mobile.app.ui.feature.view;

import com.norlenex.nubo.data.model.WifiStatus;

import java.util.List;

/**
 * The Wi-Fi list screen as its presenter reports to it.
 */
public interface WifiListView {

    void onStatusChanged(boolean enabled);

    void onWifiListFetched(List<WifiStatus> wifiList, boolean completed);

    void onConnectedNetworkUpdate(WifiStatus network);

    void onDisconnectedFromNetwork();

    void onForgetError(Throwable error);

    void onConnectToUnknownNetworkError(String networkId, String errorMessage);

    void onNoMobileConnectionError();

    void onUnknownError(String errorMessage);

    void onConnectError();

    void showLoading();

    void onConnectedToNetwork(WifiStatus network);
}
