package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * The ways to add a camera, for the brands the wizard supports: key 0 (plug-and-play cameras)
 * offers the network search (0), the supported models (3), adding by MAC address (5) and what plug
 * and play is (6); key 1 (Nubo) offers the Nubo camera (1) and the doorbell (4).
 */
public class ModeSelectionFragment extends WizardStepFragment {

    private static final String ARG_MODES = "MODES";

    private final PublishSubject<Integer> results = PublishSubject.create();

    public static ModeSelectionFragment newInstance(ArrayList<Integer> availableModes) {
        ModeSelectionFragment fragment = new ModeSelectionFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_MODES, availableModes);
        fragment.setArguments(args);
        return fragment;
    }

    public Observable<Integer> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        return R.string.AddCamera;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.HowDoYouWantToAddYourCamera));
        ArrayList<Integer> modes = getArguments().getIntegerArrayList(ARG_MODES);
        if (modes.contains(1)) {
            addOption(getString(R.string.NuboCamera), v -> results.onNext(1));
            addOption(getString(R.string.NuboDoorbell), v -> results.onNext(4));
        }
        if (modes.contains(0)) {
            addOption(getString(R.string.SearchMyNetwork), v -> results.onNext(0));
            addOption(getString(R.string.AddByMacAddress), v -> results.onNext(5));
            addOption(getString(R.string.SupportedModels), v -> results.onNext(3));
            addOption(getString(R.string.WhatIsPlugAndPlay), v -> results.onNext(6));
        }
    }
}
