/*
 * Shows a list of search strings as fixed-width text chips in a RecyclerView and reports which
 * chip was tapped. setSuggestions replaces the whole list and redraws every row. Each bound chip's
 * click pushes its string into the subject that suggestionClicks exposes.
 */
package app.common.core.ui.search;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent searches as chips of a fixed width; a click hands the search on.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ChipHolder> {

    private final int itemWidth;
    private final List<String> suggestions = new ArrayList<>();
    /**
     * A PublishSubject keeps no history, so only subscribers present at the moment of a tap
     * receive it, and a tap before anyone subscribes is dropped.
     */
    private final PublishSubject<String> clicks = PublishSubject.create();

    public SuggestionAdapter(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public Observable<String> suggestionClicks() {
        return clicks;
    }

    public void setSuggestions(List<String> list) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not show until the next call.
        suggestions.clear();
        suggestions.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView chip = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_suggestion, parent, false);
        // The width is forced on the inflated layout params, overriding the layout file. Passing
        // parent to inflate is what makes those params exist.
        chip.getLayoutParams().width = itemWidth;
        return new ChipHolder(chip);
    }

    @Override
    public void onBindViewHolder(ChipHolder holder, int position) {
        String suggestion = suggestions.get(position);
        holder.chip.setText(suggestion);
        // The lambda captures the string bound now, so a recycled chip reports the text it
        // currently shows.
        holder.chip.setOnClickListener(v -> clicks.onNext(suggestion));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {

        final TextView chip;

        ChipHolder(TextView chip) {
            super(chip);
            this.chip = chip;
        }
    }
}
