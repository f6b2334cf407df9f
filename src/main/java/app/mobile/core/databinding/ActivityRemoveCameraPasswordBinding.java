package app.mobile.core.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.R;

import shared.mobile.app.ui.widget.button.ButtonView;

public class ActivityRemoveCameraPasswordBinding extends ViewDataBinding {

    public final View backButton;
    public final EditText passwordInput;
    public final TextInputLayout passwordInputLayout;
    public final ButtonView submitButton;

    public ActivityRemoveCameraPasswordBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        passwordInput = root.findViewById(R.id.password_input);
        passwordInputLayout = root.findViewById(R.id.password_input_layout);
        submitButton = new ButtonView(root.findViewById(R.id.layout_purple_button_container));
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
