package shared.mobile.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * A binding written by hand, as the data binding compiler does not run here: its views only, with
 * no variables or expressions to bind.
 */
public abstract class HandWrittenBinding extends ViewDataBinding {

    protected HandWrittenBinding(DataBindingComponent component, View root, int localFieldCount) {
        super(component, root, localFieldCount);
        setRootTag(root);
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
