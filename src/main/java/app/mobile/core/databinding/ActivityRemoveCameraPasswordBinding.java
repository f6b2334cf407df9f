/*
 * Holds the remove-camera-password screen's back button, password field with its layout, and
 * submit button, each looked up by id once in the constructor.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.R;

import shared.mobile.app.ui.widget.button.ButtonView;

public class ActivityRemoveCameraPasswordBinding extends HandWrittenBinding {

    public final View backButton;
    public final EditText passwordInput;
    public final TextInputLayout passwordInputLayout;
    public final ButtonView submitButton;

    public ActivityRemoveCameraPasswordBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        backButton = root.findViewById(R.id.back_button);
        passwordInput = root.findViewById(R.id.password_input);
        passwordInputLayout = root.findViewById(R.id.password_input_layout);
        // The submit button is not a plain view: ButtonView wraps the purple button container
        // found by id, so the layout must have that container rather than a button.
        submitButton = new ButtonView(root.findViewById(R.id.layout_purple_button_container));
    }
}
