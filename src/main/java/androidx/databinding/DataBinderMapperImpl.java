package androidx.databinding;

import android.view.View;

import com.norlenex.nubo.R;

/**
 * Maps the app's binding layouts to their hand-written binding classes, as the data binding
 * compiler's mapper would.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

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
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
