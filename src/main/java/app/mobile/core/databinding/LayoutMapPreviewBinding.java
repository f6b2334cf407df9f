package app.mobile.core.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norlenex.nubo.R;

public class LayoutMapPreviewBinding extends ViewDataBinding {

    public final View mapPlaceholder;
    public final ImageView loadingIndicator;

    public LayoutMapPreviewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        mapPlaceholder = root.findViewById(R.id.map_placeholder);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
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
