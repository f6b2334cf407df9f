package core.mobile.app.ui.doorbell.ringing;

import android.app.Activity;

import core.mobile.app.databinding.DoorbellRingingBinding;

/**
 * The ringing doorbell, before the call is accepted.
 */
public class PortraitRingingView extends RingingView {

    public PortraitRingingView(Activity activity, DoorbellRingingBinding binding) {
        super(activity, binding, false);
    }
}
