package app.mobile.core.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class FeedFilterBinding extends ViewDataBinding {

    public final RecyclerView camerasList;
    public final RecyclerView eventTypesList;
    public final Button clearButton;
    public final Button applyButton;
    public final View eventTypesSection;

    public FeedFilterBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        camerasList = root.findViewById(R.id.cameras_list);
        eventTypesList = root.findViewById(R.id.event_types_list);
        clearButton = root.findViewById(R.id.clear_button);
        applyButton = root.findViewById(R.id.apply_button);
        eventTypesSection = root.findViewById(R.id.event_types_section);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
