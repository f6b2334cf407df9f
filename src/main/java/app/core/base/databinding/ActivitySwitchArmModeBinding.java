package app.core.base.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class ActivitySwitchArmModeBinding extends ViewDataBinding {

    public final RecyclerView armModeList;
    public final View backButton;
    public final TextView currentModeName;
    public final TextView currentModeDescription;
    public final View currentModeContainer;

    public ActivitySwitchArmModeBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        armModeList = root.findViewById(R.id.arm_mode_list);
        backButton = root.findViewById(R.id.back_button);
        currentModeName = root.findViewById(R.id.current_mode_name);
        currentModeDescription = root.findViewById(R.id.current_mode_description);
        currentModeContainer = root.findViewById(R.id.current_mode_container);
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
