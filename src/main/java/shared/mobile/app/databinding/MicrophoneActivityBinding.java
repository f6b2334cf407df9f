package shared.mobile.app.databinding;

import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norlenex.nubo.R;

public class MicrophoneActivityBinding extends ViewDataBinding {

    public final CompoundButton microphoneSwitch;
    public final View backButton;

    public MicrophoneActivityBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        microphoneSwitch = root.findViewById(R.id.microphone_switch);
        backButton = root.findViewById(R.id.back_button);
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
