/*
 * Keeps the three views of an area button in final fields. The constructor looks each one up by id
 * once under the given root, so callers reach them without searching the layout again.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;

public class LayoutAreaButtonBinding extends HandWrittenBinding {

    public final ImageView icon;
    public final TextView label;
    public final ImageView addIcon;

    public LayoutAreaButtonBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // Each lookup returns null if the root's layout has no view with that id, and the field
        // then stays null for the binding's whole life.
        icon = root.findViewById(R.id.icon);
        label = root.findViewById(R.id.label);
        addIcon = root.findViewById(R.id.add_icon);
    }
}
