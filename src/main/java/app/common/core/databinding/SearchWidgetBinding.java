package app.common.core.databinding;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class SearchWidgetBinding extends ViewDataBinding {

    public final SearchView searchView;
    public final RecyclerView suggestionList;

    public SearchWidgetBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        searchView = root.findViewById(R.id.search_view);
        suggestionList = root.findViewById(R.id.suggestion_list);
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
