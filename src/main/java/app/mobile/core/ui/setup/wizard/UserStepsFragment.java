/*
 * Shows instructions for preparing the camera and a Next button that emits 1 through getResults.
 * The instructions come from the arguments set by newInstance, and fall back to the default string
 * when there are no arguments or no text.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * What to do with the camera before the wizard goes on (by default: power it and connect it to the
 * network).
 */
public class UserStepsFragment extends WizardStepFragment {

    private static final String ARG_INSTRUCTIONS = "INSTRUCTIONS";

    private final PublishSubject<Integer> results = PublishSubject.create();

    public static UserStepsFragment newInstance(String instructions) {
        UserStepsFragment fragment = new UserStepsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INSTRUCTIONS, instructions);
        fragment.setArguments(args);
        return fragment;
    }

    public Observable<Integer> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        return R.string.PrepareYourCamera;
    }

    @Override
    public int getStepCode() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checks getArguments() for null because an instance made with the plain constructor has
        // no bundle, and then the default instructions are shown.
        String instructions = getArguments() != null ? getArguments().getString(ARG_INSTRUCTIONS) : null;
        message(instructions != null ? instructions : getString(R.string.ConnectYourCameraInstructions));
        // Each tap emits 1. A subscriber must already be listening, since the subject does not
        // replay earlier taps.
        button(R.string.Next, v -> results.onNext(1));
    }
}
