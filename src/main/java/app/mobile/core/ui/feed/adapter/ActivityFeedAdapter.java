/*
 * Shows day titles and events in one list kept in rows. setRows replaces that list in full, and
 * getItemViewType and onBindViewHolder both test each row with instanceof CameraEvent, so a row's
 * holder type and its binding always agree. Event rows show text built from the event and route
 * their three buttons to the Listener with that row's event. Rows must be set again with setRows,
 * because the list is only read, never changed, by the adapter.
 */
package app.mobile.core.ui.feed.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.model.DownloadProgress;
import com.norlenex.nubo.data.model.events.CameraEvent;

import app.events.util.EventTypeHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the activity feed: a day's title (a String) followed by that day's events.
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. A row is EVENT only when it is a CameraEvent. Every other row, including
     * null, gets DAY.
     */
    private static final int DAY = 0;
    private static final int EVENT = 1;

    /**
     * Handlers for the three buttons on an event row. Each is called on the main thread with the
     * event bound to that row.
     */
    public interface Listener {

        void onDownload(CameraEvent event);

        void onDelete(CameraEvent event);

        void onDeleteCameraEvents(CameraEvent event);
    }

    /**
     * Holds only Strings (day titles) and CameraEvents. Any other object would be given the DAY
     * type and then fail the String cast in onBindViewHolder with a ClassCastException.
     */
    private final List<Object> rows = new ArrayList<>();
    private final Listener listener;
    private final DateFormat timeFormat;

    public ActivityFeedAdapter(Listener listener, DateFormat timeFormat) {
        this.listener = listener;
        this.timeFormat = timeFormat;
    }

    /**
     * Copies the references into the adapter's own list, so later changes to newRows don't reach
     * the screen. notifyDataSetChanged then rebinds every row, with no item animations.
     */
    public void setRows(List<Object> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof CameraEvent ? EVENT : DAY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == DAY) {
            // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is
            // abstract. The root of item_feed_day must be a TextView, since onBindViewHolder casts
            // itemView to one.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_feed_day, parent, false)) {
            };
        }
        return new EventHolder(inflater.inflate(R.layout.item_feed_event, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Object row = rows.get(position);
        // Uses the same test as getItemViewType, so a non-event row always arrives here with the
        // plain day holder.
        if (!(row instanceof CameraEvent)) {
            ((TextView) holder.itemView).setText((String) row);
            return;
        }
        final CameraEvent event = (CameraEvent) row;
        final EventHolder eventHolder = (EventHolder) holder;
        eventHolder.title.setText(EventTypeHelper.getDisplayName(event.getName()));
        // Example: camera "Porch" with no location shows "Porch", and with location "Home" it
        // shows "Porch · Home".
        eventHolder.camera.setText(event.getLocationName() == null ? event.getCameraName()
                : event.getCameraName() + " · " + event.getLocationName());
        eventHolder.time.setText(timeFormat.format(event.getDate()));
        eventHolder.download.setText(downloadText(eventHolder.itemView, event.getDownloadProgress()));
        // Holders are reused, so all three click listeners are set again on every bind. Each
        // lambda captures this row's event, not the holder's position.
        eventHolder.download.setOnClickListener(v -> listener.onDownload(event));
        eventHolder.delete.setOnClickListener(v -> listener.onDelete(event));
        eventHolder.deleteCamera.setOnClickListener(v -> listener.onDeleteCameraEvents(event));
    }

    /**
     * Picks the button text from the download state. Null progress or any state other than
     * Downloading or Completed gives the plain Download string. Downloading passes
     * progress.getProgress() into the DownloadPercent format, so progress 40 fills in 40.
     * Completed gives Downloaded.
     */
    private static String downloadText(View view, DownloadProgress progress) {
        if (progress == null) {
            return view.getContext().getString(R.string.Download);
        }
        switch (progress.getState()) {
            case Downloading:
                return view.getContext().getString(R.string.DownloadPercent, progress.getProgress());
            case Completed:
                return view.getContext().getString(R.string.Downloaded);
            default:
                return view.getContext().getString(R.string.Download);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Caches the six views of an event row, which are looked up once when the holder is created.
     */
    static class EventHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView camera;
        final TextView time;
        final Button download;
        final Button delete;
        final Button deleteCamera;

        EventHolder(View view) {
            super(view);
            title = view.findViewById(R.id.event_title);
            camera = view.findViewById(R.id.event_camera);
            time = view.findViewById(R.id.event_time);
            download = view.findViewById(R.id.event_download);
            delete = view.findViewById(R.id.event_delete);
            deleteCamera = view.findViewById(R.id.event_delete_camera);
        }
    }
}
