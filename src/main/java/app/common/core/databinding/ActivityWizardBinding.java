/*
 * Hand-written binding for the wizard activity's layout. The constructor looks up the title text,
 * back and cancel buttons, loading image and header action once by id, so callers use these fields
 * instead of repeated lookups.
 */
package app.common.core.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;

public class ActivityWizardBinding extends HandWrittenBinding {

    public final TextView titleText;
    public final View backButton;
    public final View cancelButton;
    public final ImageView loadingImage;
    public final ImageView headerAction;

    /**
     * root must be the inflated wizard layout, because findViewById returns null for any id
     * missing from it and leaves that field null.
     */
    public ActivityWizardBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        titleText = root.findViewById(R.id.title_text);
        backButton = root.findViewById(R.id.back_button);
        cancelButton = root.findViewById(R.id.cancel_button);
        loadingImage = root.findViewById(R.id.loading_image);
        headerAction = root.findViewById(R.id.header_action);
    }
}
