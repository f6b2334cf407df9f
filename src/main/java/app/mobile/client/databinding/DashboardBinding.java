/*
 * Holds the dashboard layout's camera list, content area and no-internet area, each looked up by
 * id once in the constructor and kept in a final field.
 */
package app.mobile.client.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class DashboardBinding extends HandWrittenBinding {

    public final RecyclerView cameraList;
    public final View contentLayout;
    public final View noInternetLayout;

    /**
     * Any id missing from the inflated layout leaves its field null.
     */
    public DashboardBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        cameraList = root.findViewById(R.id.camera_list);
        contentLayout = root.findViewById(R.id.content_layout);
        noInternetLayout = root.findViewById(R.id.no_internet_layout);
    }
}
