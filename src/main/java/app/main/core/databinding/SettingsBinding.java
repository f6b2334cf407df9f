package app.main.core.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.R;

public class SettingsBinding extends ViewDataBinding {

    public static class ErrorLayout {

        private final View root;
        public final TextView errorMessage;

        ErrorLayout(View root) {
            this.root = root;
            errorMessage = root.findViewById(R.id.error_message);
        }

        public View getRoot() {
            return root;
        }
    }

    public final EditText zoneNameInput;
    public final TextInputLayout zoneNameLayout;
    public final RecyclerView cameraList;
    public final View contentLayout;
    public final ErrorLayout errorLayout;

    public SettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        zoneNameInput = root.findViewById(R.id.zone_name_input);
        zoneNameLayout = root.findViewById(R.id.zone_name_layout);
        cameraList = root.findViewById(R.id.camera_list);
        contentLayout = root.findViewById(R.id.content_layout);
        errorLayout = new ErrorLayout(root.findViewById(R.id.error_layout));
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
