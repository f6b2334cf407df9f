/*
 * Lists the model's zones that the hidden-zone map does not mark, binding each row's name and a
 * comma-joined list of its cameras' names. Taps and inserted zones go out on two subjects. A swipe
 * calls removeZone, which drops the row and remembers its position; the caller then either
 * confirms, which forgets the position, or restores, which reinserts the zone there. setModel
 * rebuilds the list from scratch.
 */
package app.zones.dashboard.list;

import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.klinker.android.peekview.PeekViewActivity;
import com.norlenex.nubo.R;
import com.norlenex.nubo.data.model.zone.Zone;

import app.events.Camera;
import app.zones.dashboard.model.DashboardModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per zone with the names of its cameras. A tap selects the zone; a swiped-away zone waits
 * to be confirmed deleted or put back.
 */
public class ZonesAdapter extends RecyclerView.Adapter<ZonesAdapter.ZoneHolder> {

    private final PeekViewActivity activity;
    /**
     * Zone ids mapped to true are left out of the list; an id absent from the map counts as shown.
     */
    private final LongSparseArray<Boolean> hiddenZones;
    private final PublishSubject<Zone> zoneSelections = PublishSubject.create();
    private final PublishSubject<Zone> zoneChanges = PublishSubject.create();
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Starts empty so the adapter has a model to read before setModel is first called.
     */
    private DashboardModel model = new DashboardModel(new ArrayList<>());
    /**
     * Position of the row last removed by a swipe, or -1 when none awaits confirmation or
     * restoring.
     */
    private int removedPosition = -1;

    public ZonesAdapter(PeekViewActivity activity, LongSparseArray<Boolean> hiddenZones) {
        this.activity = activity;
        this.hiddenZones = hiddenZones;
    }

    public Observable<Zone> observeZoneSelections() {
        return zoneSelections;
    }

    /**
     * Zones put back into the list.
     */
    public Observable<Zone> observeZoneChanges() {
        return zoneChanges;
    }

    public void setModel(DashboardModel model) {
        this.model = model;
        zones.clear();
        for (Zone zone : model.getZones()) {
            if (!hiddenZones.get(zone.getId(), false)) {
                zones.add(zone);
            }
        }
        notifyDataSetChanged();
    }

    public void removeZone(int position) {
        removedPosition = position;
        zones.remove(position);
        notifyItemRemoved(position);
    }

    public void confirmDeletion() {
        removedPosition = -1;
    }

    public void restoreZone(Zone zone) {
        // Goes back where it was removed, clamped to the current size in case rows left meanwhile;
        // e.g. removed at 5 with 3 rows left, it lands at 3. With no pending removal it goes to
        // the end.
        insertZone(zone, removedPosition < 0 ? zones.size() : Math.min(removedPosition, zones.size()));
        removedPosition = -1;
    }

    public void insertZone(Zone zone, int position) {
        zones.add(position, zone);
        notifyItemInserted(position);
        // Emitted for any insertion, so observers see restored and directly inserted zones alike.
        zoneChanges.onNext(zone);
    }

    /**
     * Puts a swiped row back in place.
     */
    public void resetZone(int position) {
        notifyItemChanged(position);
    }

    public void release() {
        removedPosition = -1;
    }

    @Override
    public long getItemId(int position) {
        return zones.get(position).getId();
    }

    @Override
    public ZoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ZoneHolder(LayoutInflater.from(activity).inflate(R.layout.item_zone, parent, false));
    }

    @Override
    public void onBindViewHolder(ZoneHolder holder, int position) {
        Zone zone = zones.get(position);
        holder.name.setText(zone.getName());
        List<String> names = new ArrayList<>();
        for (Camera camera : model.getLinks(zone.getId())) {
            names.add(camera.getName());
        }
        holder.cameras.setText(names.isEmpty()
                ? activity.getString(R.string.NoCameras) : android.text.TextUtils.join(", ", names));
        // The listener captures this zone, so a rebound holder gets a listener for its new zone.
        holder.itemView.setOnClickListener(v -> zoneSelections.onNext(zone));
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    static class ZoneHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView cameras;

        ZoneHolder(View view) {
            super(view);
            name = view.findViewById(R.id.zone_name);
            cameras = view.findViewById(R.id.zone_cameras);
        }
    }
}
