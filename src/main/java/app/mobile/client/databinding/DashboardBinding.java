package app.mobile.client.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class DashboardBinding extends ViewDataBinding {

    public final RecyclerView cameraList;
    public final View contentLayout;
    public final View noInternetLayout;

    public DashboardBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        cameraList = root.findViewById(R.id.camera_list);
        contentLayout = root.findViewById(R.id.content_layout);
        noInternetLayout = root.findViewById(R.id.no_internet_layout);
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
