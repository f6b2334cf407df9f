/*
 * Builds the controls in their accepted state: accept hidden, mute and microphone buttons shown.
 */
package core.mobile.app.ui.doorbell.ringing;

import android.app.Activity;

import core.mobile.app.databinding.DoorbellRingingBinding;

/**
 * The accepted doorbell call.
 */
public class LandscapeRingingView extends RingingView {

    public LandscapeRingingView(Activity activity, DoorbellRingingBinding binding) {
        super(activity, binding, true);
    }
}
