/*
 * Binds the arm mode screen: the RecyclerView listing modes, a back button, and a container with
 * the current mode's name and description, each looked up once by id when constructed.
 */
package app.core.base.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.R;

public class ActivitySwitchArmModeBinding extends HandWrittenBinding {

    /**
     * Holds only the view; no adapter or layout manager is set here.
     */
    public final RecyclerView armModeList;
    public final View backButton;
    public final TextView currentModeName;
    public final TextView currentModeDescription;
    public final View currentModeContainer;

    public ActivitySwitchArmModeBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        armModeList = root.findViewById(R.id.arm_mode_list);
        backButton = root.findViewById(R.id.back_button);
        currentModeName = root.findViewById(R.id.current_mode_name);
        currentModeDescription = root.findViewById(R.id.current_mode_description);
        currentModeContainer = root.findViewById(R.id.current_mode_container);
    }
}
