/*
 * Holds the feed filter layout's two lists, for cameras and event types, its clear and apply
 * buttons, and the event types section, each found by id once in the constructor.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class FeedFilterBinding extends HandWrittenBinding {

    public final RecyclerView camerasList;
    public final RecyclerView eventTypesList;
    public final Button clearButton;
    public final Button applyButton;
    public final View eventTypesSection;

    /**
     * Fields for ids missing from the layout stay null, so the layout must define each one.
     */
    public FeedFilterBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        camerasList = root.findViewById(R.id.cameras_list);
        eventTypesList = root.findViewById(R.id.event_types_list);
        clearButton = root.findViewById(R.id.clear_button);
        applyButton = root.findViewById(R.id.apply_button);
        eventTypesSection = root.findViewById(R.id.event_types_section);
    }
}
