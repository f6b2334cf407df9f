/*
 * Binds the zone settings layout by looking up each view by id once in the constructor and keeping
 * it in a final field. The nested ErrorLayout wraps the error view and finds its message text
 * inside it.
 */
package app.main.core.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.R;

public class SettingsBinding extends HandWrittenBinding {

    public static class ErrorLayout {

        private final View root;
        public final TextView errorMessage;

        /**
         * Looks up error_message inside the passed root, not the whole layout, so the root must be
         * the error_layout view; a null root would throw a NullPointerException here.
         */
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
        // The outer view supplies the error layout's root, and ErrorLayout does the child lookup.
        errorLayout = new ErrorLayout(root.findViewById(R.id.error_layout));
    }
}
