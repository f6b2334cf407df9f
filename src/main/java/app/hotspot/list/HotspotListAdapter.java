/*
 * Lists camera hotspots in a RecyclerView, one item_access_point row each. A tapped row passes its
 * hotspot to the consumer.
 */
package app.hotspot.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;
import com.norlenex.nubo.R;

import app.mobile.client.ui.wizard.common.AccessPointConsumer;

import java.util.ArrayList;
import java.util.List;

public class HotspotListAdapter extends RecyclerView.Adapter<HotspotViewHolder> {
    private List<CameraHotspot> hotspots;
    private AccessPointConsumer<CameraHotspot> consumer;


    public HotspotListAdapter(List<CameraHotspot> accessPoints, AccessPointConsumer<CameraHotspot> consumer) {
        // Copies the list, so later changes to the caller's list do not reach the adapter.
        this.hotspots = new ArrayList<>(accessPoints);
        this.consumer = consumer;
    }

    private void onHotspotClicked(final CameraHotspot accessPoint, View view) {
        consumer.accept(accessPoint);
    }

    @Override
    public void onBindViewHolder(HotspotViewHolder holder, int position) {
        CameraHotspot ap = hotspots.get(position);
        holder.bind(ap);
        // The click listener is set again on every bind because holders are reused for other
        // positions. The lambda captures the hotspot at this position.
        holder.itemView.setOnClickListener(view -> onHotspotClicked(ap, view));
    }

    @Override
    public int getItemCount() {
        return hotspots.size();
    }

    @Override
    public HotspotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_access_point, parent, false);
        return new HotspotViewHolder(view);
    }

    public void setHotspots(List<CameraHotspot> hotspots) {
        // Clears and refills the adapter's own copy, leaving the argument list untouched.
        this.hotspots.clear();
        this.hotspots.addAll(hotspots);
        // Redraws every row with no per-item change details.
        notifyDataSetChanged();
    }
}
