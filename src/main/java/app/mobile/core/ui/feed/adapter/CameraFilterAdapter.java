/*
 * Shows one chip per FilterItem and flips an item's selected flag when its chip is tapped. After
 * each tap it rebinds that row and pushes the full set of chosen ids to getSelectionChanges.
 * Selection lives in the FilterItem objects themselves, so binding and the emitted set read the
 * same state.
 */
package app.mobile.core.ui.feed.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chips that are chosen and unchosen with a tap; each tap sends the ids of all chosen chips.
 */
public class CameraFilterAdapter extends RecyclerView.Adapter<CameraFilterAdapter.ChipHolder> {

    /**
     * The list is not copied. Taps change selected on the caller's own FilterItem objects, and the
     * caller must not resize the list without notifying the adapter.
     */
    private final List<FilterItem> items;
    /**
     * A PublishSubject does not replay, so a subscriber gets only taps made after it subscribes,
     * and no initial selection is ever sent.
     */
    private final PublishSubject<Set<String>> selectionChanges = PublishSubject.create();

    public CameraFilterAdapter(List<FilterItem> items) {
        this.items = items;
    }

    public Observable<Set<String>> getSelectionChanges() {
        return selectionChanges;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChipHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feed_filter_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        final FilterItem item = items.get(position);
        holder.chip.setText(item.getLabel());
        holder.chip.setSelected(item.isSelected());
        // Puts the thumbnail to the left of the text, or clears the left drawable when there is
        // none. This matters because chip views are reused.
        holder.chip.setCompoundDrawablesWithIntrinsicBounds(item.getThumbnail() == null ? null
                : new BitmapDrawable(holder.chip.getResources(), item.getThumbnail()), null, null, null);
        // The order is flip the flag, rebind the row at its current adapter position, then emit,
        // so subscribers see the new selection. Unchoosing the last chip emits an empty set.
        holder.chip.setOnClickListener(v -> {
            item.setSelected(!item.isSelected());
            notifyItemChanged(holder.getAdapterPosition());
            selectionChanges.onNext(selectedIds());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds a new HashSet on each call, with no defined order. Items that share an id give one
     * entry.
     */
    private Set<String> selectedIds() {
        final Set<String> ids = new HashSet<>();
        for (FilterItem item : items) {
            if (item.isSelected()) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    static class ChipHolder extends RecyclerView.ViewHolder {

        final TextView chip;

        ChipHolder(TextView chip) {
            super(chip);
            this.chip = chip;
        }
    }
}
