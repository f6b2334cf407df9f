/*
 * Gives the Wi-Fi list screen typed access to its views, each found by id under the root when
 * constructed. The connected-network row is wrapped in its own item binding, so that row's parts
 * are reached through connectedNetwork rather than as plain views here.
 */
package shared.mobile.app.databinding;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

import app.mobile.core.databinding.WifiItemBinding;
import shared.mobile.app.ui.common.widget.refresh.PullRefreshView;

public class WifiListBinding extends HandWrittenBinding {

    public final View backButton;
    public final CompoundButton wifiSwitch;
    public final TextView messageText;
    public final ImageView loadingImage;
    public final View connectedNetworkHeader;
    public final WifiItemBinding connectedNetwork;
    public final PullRefreshView pullRefreshLayout;
    public final RecyclerView wifiList;

    public WifiListBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        wifiSwitch = root.findViewById(R.id.wifi_switch);
        messageText = root.findViewById(R.id.message_text);
        loadingImage = root.findViewById(R.id.loading_image);
        connectedNetworkHeader = root.findViewById(R.id.connected_network_header);
        // The view with id connected_network becomes the root of a nested WifiItemBinding built
        // with the same component.
        connectedNetwork = new WifiItemBinding(component, root.findViewById(R.id.connected_network));
        pullRefreshLayout = root.findViewById(R.id.pull_refresh_layout);
        wifiList = root.findViewById(R.id.wifi_list);
    }
}
