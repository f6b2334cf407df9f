/*
 * Turns a layout resource id into a new binding object for a view the caller has already inflated.
 * It compares the id against each known layout in turn and builds the matching binding from the
 * component and the root view. A layout with no match gets null, and so does every request that
 * comes with several root views. Tag lookup runs the other way, from a root view's layout tag to
 * its resource id, and it recognizes one tag only. No binding-resource id is ever turned into a
 * name.
 */
package androidx.databinding;

import android.view.View;

import com.norlenex.nubo.R;

/**
 * Maps the app's binding layouts to their hand-written binding classes, as the data binding
 * compiler's mapper would.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Checks run top to bottom and the first id that matches wins. Each layout id appears once, so
     * the order does not change the result. For example, R.layout.fragment_dashboard fails the
     * first seven checks and builds a DashboardBinding at the eighth. A layout without its own
     * check here always yields null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_walkthrough) {
            return new shared.mobile.app.databinding.ActivityWalkthroughBinding(component, view);
        }
        if (layoutId == R.layout.activity_wizard) {
            return new app.common.core.databinding.ActivityWizardBinding(component, view);
        }
        if (layoutId == R.layout.layout_search_widget) {
            return new app.common.core.databinding.SearchWidgetBinding(component, view);
        }
        if (layoutId == R.layout.activity_account_settings) {
            return new core.mobile.app.databinding.ActivityAccountSettingsBinding(component, view);
        }
        if (layoutId == R.layout.fragment_activity_feed_filter) {
            return new app.mobile.core.databinding.FeedFilterBinding(component, view);
        }
        if (layoutId == R.layout.activity_daily_summary) {
            return new shared.mobile.app.databinding.ActivityDailySummaryBinding(component, view);
        }
        if (layoutId == R.layout.activity_firmware_settings) {
            return new core.mobile.app.databinding.FirmwareSettingsBinding(component, view);
        }
        if (layoutId == R.layout.fragment_dashboard) {
            return new app.mobile.client.databinding.DashboardBinding(component, view);
        }
        if (layoutId == R.layout.row_dashboard_camera) {
            return new app.mobile.core.databinding.ItemCameraBinding(component, view);
        }
        if (layoutId == R.layout.fragment_settings) {
            return new app.main.core.databinding.SettingsBinding(component, view);
        }
        if (layoutId == R.layout.dialog_live_view) {
            return new app.databinding.LivePlayBinding(component, view);
        }
        if (layoutId == R.layout.activity_doorbell_ringing) {
            return new core.mobile.app.databinding.DoorbellRingingBinding(component, view);
        }
        if (layoutId == R.layout.activity_camera_settings) {
            return new app.core.shared.bindings.CameraSettingsBinding(component, view);
        }
        if (layoutId == R.layout.activity_switch_arm_mode) {
            return new app.core.base.databinding.ActivitySwitchArmModeBinding(component, view);
        }
        if (layoutId == R.layout.activity_advanced_camera_info) {
            return new app.core.base.databinding.ActivityAdvancedCameraInfoBinding(component, view);
        }
        if (layoutId == R.layout.activity_advanced_video_settings) {
            return new app.core.base.databinding.ActivityAdvancedVideoSettingsBinding(component, view);
        }
        if (layoutId == R.layout.activity_video_setting_details) {
            return new app.mobile.core.databinding.ActivityVideoSettingDetailsBinding(component, view);
        }
        if (layoutId == R.layout.activity_microphone) {
            return new shared.mobile.app.databinding.MicrophoneActivityBinding(component, view);
        }
        if (layoutId == R.layout.activity_remove_camera_password) {
            return new app.mobile.core.databinding.ActivityRemoveCameraPasswordBinding(component, view);
        }
        if (layoutId == R.layout.fragment_geofencing_settings) {
            return new app.mobile.core.databinding.GeofencingSettingsBinding(component, view);
        }
        if (layoutId == R.layout.activity_wifi_list) {
            return new shared.mobile.app.databinding.WifiListBinding(component, view);
        }
        if (layoutId == R.layout.item_wifi_network) {
            return new app.mobile.core.databinding.WifiItemBinding(component, view);
        }
        // Reached only when none of the checks above matched the id.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Every multi-root request yields null, whatever the layout id.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Only the tag "layout/row_dashboard_camera_0" is recognized. Because equals is called on
        // the literal, a null tag does not throw and simply falls through to 0.
        if ("layout/row_dashboard_camera_0".equals(tag)) {
            return R.layout.row_dashboard_camera;
        }
        // 0 is never a valid Android resource id, so it marks an unknown tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Always null, whatever id is passed.
        return null;
    }
}
