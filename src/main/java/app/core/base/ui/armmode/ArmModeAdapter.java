/*
 * Lists Camera.ArmMode values in a RecyclerView, with one row showing each mode's name and
 * description. setArmModes replaces the list and redraws all rows. A tap on a row emits that mode
 * through a PublishSubject exposed as armModeChosen, and only current subscribers receive it.
 */
package app.core.base.ui.armmode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

import app.events.Camera;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * The arm modes, one row each; a tap on a row emits its mode.
 */
public class ArmModeAdapter extends RecyclerView.Adapter<ArmModeAdapter.ArmModeHolder> {

    private final List<Camera.ArmMode> armModes = new ArrayList<>();
    private final PublishSubject<Camera.ArmMode> chosen = PublishSubject.create();

    public void setArmModes(List<Camera.ArmMode> modes) {
        armModes.clear();
        armModes.addAll(modes);
        notifyDataSetChanged();
    }

    public Observable<Camera.ArmMode> armModeChosen() {
        return chosen;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the enum ordinal, so each distinct mode keeps the same id across list
        // updates. RecyclerView uses them only when stable ids are enabled.
        return armModes.get(position).ordinal();
    }

    @Override
    public int getItemCount() {
        return armModes.size();
    }

    @Override
    public ArmModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArmModeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_arm_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(ArmModeHolder holder, int position) {
        Camera.ArmMode mode = armModes.get(position);
        holder.name.setText(mode.getTranslatedId());
        holder.description.setText(mode.getDescriptionId());
        // The listener is set again on each bind and replaces the previous one, so a recycled row
        // emits the mode it now shows.
        holder.itemView.setOnClickListener(v -> chosen.onNext(mode));
    }

    static class ArmModeHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView description;

        ArmModeHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.arm_mode_name);
            description = itemView.findViewById(R.id.arm_mode_description);
        }
    }
}
