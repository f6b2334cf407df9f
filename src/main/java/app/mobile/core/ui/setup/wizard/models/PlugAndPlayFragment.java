/*
 * A wizard step that only shows the plug-and-play explanation in the base class's message area,
 * under its own title, and keeps the base class's step code.
 */
package app.mobile.core.ui.setup.wizard.models;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

/**
 * What plug and play means for adding a camera.
 */
public class PlugAndPlayFragment extends WizardStepFragment {

    @Override
    public int getTitleRes() {
        return R.string.WhatIsPlugAndPlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.PlugAndPlayMessage));
    }
}
