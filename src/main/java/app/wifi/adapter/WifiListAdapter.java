/*
 * Shows a camera's Wi-Fi networks as RecyclerView rows backed by the adapter's own copy-on-write
 * list. setNetworks replaces the whole list, removeNetwork drops one row, and markForgotten or
 * markForgottenById set one row's setup state to 1 and rebind only that row. onBindViewHolder
 * styles each row by its setup state and signal strength, and a row click passes the row's current
 * position to the listener.
 */
package app.wifi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.model.WifiStatus;

import app.mobile.core.databinding.WifiItemBinding;
import app.mobile.core.ui.base.listener.WifiItemListener;
import app.device.ColorResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiListAdapter extends RecyclerView.Adapter<WifiViewHolder> {

    private WifiItemListener listener;
    private List<WifiStatus> networks;

    public WifiListAdapter(WifiItemListener listener) {
        this.listener = listener;
        // Each write copies the backing array, so a list read from another thread never throws
        // ConcurrentModificationException.
        this.networks = new CopyOnWriteArrayList<>();
    }

    private void onItemClick(final int position, View v) {
        this.listener.onItemSelected(position);
    }

    /**
     * Makes the icon visible first; a strength other than Low, Medium or High keeps whatever image
     * the recycled view last showed.
     */
    private void setSignalIcon(WifiStatus wifiStatus, WifiViewHolder holder) {
        holder.getSignalIcon().setVisibility(View.VISIBLE);

        switch (wifiStatus.getSignalStrength()) {
            case Low:
                holder.getSignalIcon().setImageResource(R.drawable.wifi_set_and_1);
                break;
            case Medium:
                holder.getSignalIcon().setImageResource(R.drawable.wifi_set_and_2);
                break;
            case High:
                holder.getSignalIcon().setImageResource(R.drawable.wifi_set_and_3);
                break;
        }
    }

    /**
     * Changes the shared WifiStatus object itself, not a copy, and only the first row that is
     * equal to the argument.
     */
    public void markForgotten(WifiStatus networkToForget) {
        for (int i = 0; i < networks.size(); i++) {
            WifiStatus network = networks.get(i);

            if (!network.equals(networkToForget)) {
                continue;
            }

            network.setSetupState(1);
            notifyItemChanged(i);
            break;
        }
    }

    /**
     * Matches the id ignoring case, so "AB12" finds "ab12"; a null id throws NullPointerException
     * on the first row, while a row with no id simply fails to match.
     */
    public void markForgottenById(String id) {
        for (int i = 0; i < networks.size(); i++) {
            WifiStatus network = networks.get(i);

            if (!id.equalsIgnoreCase(network.getNetworkId())) {
                continue;
            }

            network.setSetupState(1);
            notifyItemChanged(i);
            break;
        }
    }

    public WifiStatus getItem(int position) {
        return networks.get(position);
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    @Override
    public long getItemId(int position) {
        return networks.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull final WifiViewHolder holder, final int position) {
        final WifiStatus wifiStatus = networks.get(position);

        // State 2 greys the name, hides the lock and shows a cross; states 1 and 3 show a dark
        // name; any other state leaves the recycled view's name text and colour unchanged.
        int state = wifiStatus.getSetupState();

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, not the bound one, so a click after rows were
                // inserted or removed reports the current index.
                WifiListAdapter.this.onItemClick(holder.getAdapterPosition(), v);
            }
        });

        switch (state) {

            case 2:
                holder.getNameView().setText(wifiStatus.getSsid());

                holder.getNameView().setTextColor(ColorResolver.getColor(R.color.cool_gray));

                holder.getLockIcon().setVisibility(View.INVISIBLE);

                holder.getSignalIcon().setImageResource(R.drawable.cross_set);

                break;

            case 1:
                holder.getNameView().setText(wifiStatus.getSsid());

                holder.getNameView().setTextColor(ColorResolver.getColor(R.color.dark));

                holder.getLockIcon().setVisibility(View.INVISIBLE);

                break;

            case 3:

                holder.getNameView().setText(wifiStatus.getSsid());
                holder.getNameView().setTextColor(ColorResolver.getColor(R.color.dark));
                holder.getLockIcon().setVisibility(View.INVISIBLE);

                break;

        }

        // Skipped for state 2 so the cross icon set above is not replaced by a signal icon.
        if (state != 2) {
            setSignalIcon(wifiStatus, holder);
        }

        if (wifiStatus.isSecured() && state != 2) {
            holder.getLockIcon().setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public WifiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row view itself.
        WifiItemBinding binding = DataBindingUtil
                .inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.item_wifi_network,
                        parent,
                        false);

        return new WifiViewHolder(binding);
    }

    public void removeNetwork(WifiStatus status) {
        if (status == null) {
            return;
        }

        for (int i = 0; i < networks.size(); i++) {
            WifiStatus network = networks.get(i);

            // Uses isSameNetwork rather than equals and removes only the first match, notifying at
            // the index it was removed from.
            if (network.isSameNetwork(status)) {
                networks.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void setNetworks(List<WifiStatus> newList) {
        // clear and addAll are two separate writes, so a reader between them sees an empty list.
        networks.clear();
        networks.addAll(newList);

        notifyDataSetChanged();
    }
}
