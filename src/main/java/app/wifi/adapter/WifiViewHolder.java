/*
 * Holds a row's view binding and hands out its name, lock and signal views, so the adapter can
 * fill them without looking the views up again.
 */
package app.wifi.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.mobile.core.databinding.WifiItemBinding;

/**
 * One network row of the Wi-Fi list.
 */
public class WifiViewHolder extends RecyclerView.ViewHolder {

    /**
     * The binding whose root view this holder wraps.
     */
    private final WifiItemBinding binding;

    public WifiViewHolder(WifiItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public TextView getNameView() {
        return binding.networkName;
    }

    public ImageView getLockIcon() {
        return binding.lockIcon;
    }

    public ImageView getSignalIcon() {
        return binding.signalIcon;
    }
}
