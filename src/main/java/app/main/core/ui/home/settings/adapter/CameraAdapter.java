/*
 * Feeds a RecyclerView one row per camera, then one trailing row. setCameras copies the cameras
 * into the adapter's own list. Camera rows and the trailing row share one layout and holder.
 * Clicks go to a CameraAdapterListener: camera rows pass their adapter position, and the trailing
 * row calls the add callback.
 */
package app.main.core.ui.home.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

import java.util.ArrayList;
import java.util.List;

import app.events.Camera;

/**
 * The zone's cameras by name, then a row to add a camera.
 */
public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.Holder> {

    private final Context context;
    private final CameraAdapterListener listener;
    private final List<Camera> cameras = new ArrayList<>();

    public CameraAdapter(Context context, CameraAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the list's contents and redraws every row. Because the cameras are copied in, later
     * changes to the passed list are not shown until the next call.
     */
    public void setCameras(List<Camera> cameras) {
        this.cameras.clear();
        this.cameras.addAll(cameras);
        notifyDataSetChanged();
    }

    public Camera getCamera(int index) {
        return cameras.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The trailing row has no camera, so it gets -1. With two cameras, positions 0 and 1
        // return their ids and position 2 returns -1.
        return position < cameras.size() ? cameras.get(position).getId() : -1;
    }

    @Override
    public int getItemCount() {
        // One more than the cameras for the trailing row, so an empty list still shows one row.
        return cameras.size() + 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_settings_camera, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (position < cameras.size()) {
            holder.name.setText(cameras.get(position).getName());
            // Reads the position at click time rather than the bound one, so the index stays right
            // after moves. It can be RecyclerView.NO_POSITION (-1) while the row is being removed.
            holder.itemView.setOnClickListener(v -> listener.onCameraClick(holder.getAdapterPosition()));
        } else {
            // A reused holder gets both its text and its click listener reset here, so a row that
            // showed a camera before never keeps that camera's click action.
            holder.name.setText(R.string.AddNewCamera);
            holder.itemView.setOnClickListener(v -> listener.onAddCameraClick());
        }
    }

    static class Holder extends RecyclerView.ViewHolder {

        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.camera_name);
        }
    }
}
