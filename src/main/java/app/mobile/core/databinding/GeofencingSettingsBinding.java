/*
 * Holds the geofencing settings layout's views, each looked up by id once in the constructor. It
 * also builds two nested bindings for the area button and map preview layouts.
 */
package app.mobile.core.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import shared.mobile.app.databinding.HandWrittenBinding;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.button.settings.SettingsButton;

public class GeofencingSettingsBinding extends HandWrittenBinding {

    public final View closeButton;
    public final TextView geofencingDescription;
    public final SettingsButton geofencingSwitch;
    public final View areaSection;
    public final LayoutAreaButtonBinding areaButton;
    public final View mapSection;
    public final LayoutMapPreviewBinding mapPreview;
    public final TextView homeModeTitle;
    public final RadioGroup homeModeGroup;
    public final TextView awayModeTitle;
    public final RadioGroup awayModeGroup;
    public final Button removeAreaButton;

    public GeofencingSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        closeButton = root.findViewById(R.id.close_button);
        geofencingDescription = root.findViewById(R.id.geofencing_description);
        // geofencingSwitch is a SettingsButton, a custom view type. The layout must declare that
        // type at this id, or the assignment throws ClassCastException.
        geofencingSwitch = root.findViewById(R.id.geofencing_switch);
        areaSection = root.findViewById(R.id.area_section);
        // The nested binding is built from the same component and the view found at area_button,
        // which must be present.
        areaButton = new LayoutAreaButtonBinding(component, root.findViewById(R.id.area_button));
        mapSection = root.findViewById(R.id.map_section);
        // Same for the map preview: it is built from the view found at map_preview.
        mapPreview = new LayoutMapPreviewBinding(component, root.findViewById(R.id.map_preview));
        homeModeTitle = root.findViewById(R.id.home_mode_title);
        homeModeGroup = root.findViewById(R.id.home_mode_group);
        awayModeTitle = root.findViewById(R.id.away_mode_title);
        awayModeGroup = root.findViewById(R.id.away_mode_group);
        removeAreaButton = root.findViewById(R.id.remove_area_button);
    }
}
