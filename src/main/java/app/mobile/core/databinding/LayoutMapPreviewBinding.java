/*
 * Keeps a map preview's placeholder view and loading indicator in final fields. Both are looked up
 * by id once, in the constructor, under the given root.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;

public class LayoutMapPreviewBinding extends HandWrittenBinding {

    public final View mapPlaceholder;
    public final ImageView loadingIndicator;

    public LayoutMapPreviewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // A view missing from the root's layout leaves its field null for good, because the fields
        // are final and set only here.
        mapPlaceholder = root.findViewById(R.id.map_placeholder);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
    }
}
