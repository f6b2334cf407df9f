/*
 * Keeps the views of one network row in final fields: the name text and the lock, signal and
 * details icons. Each is looked up by id once, under the given root.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;

public class WifiItemBinding extends HandWrittenBinding {

    public final TextView networkName;
    public final ImageView lockIcon;
    public final ImageView signalIcon;
    public final ImageView detailsIcon;

    public WifiItemBinding(DataBindingComponent component, View root) {
        // The lookups below run after the super call, so the base class is built before any field
        // is set. An id the layout lacks leaves its field null.
        super(component, root, 0);
        networkName = root.findViewById(R.id.network_name);
        lockIcon = root.findViewById(R.id.lock_icon);
        signalIcon = root.findViewById(R.id.signal_icon);
        detailsIcon = root.findViewById(R.id.details_icon);
    }
}
