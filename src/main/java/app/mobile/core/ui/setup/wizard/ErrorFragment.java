/*
 * Shows a title and an error message taken from its arguments, with a header that defaults to the
 * Error string. Tapping OK emits 1 through getResults. The header can be changed after creation
 * through setHeaderTitle, which writes into the same arguments bundle that getTitleRes reads.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * What went wrong, under a header title; OK goes back.
 */
public class ErrorFragment extends WizardStepFragment {

    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_MESSAGE = "MESSAGE";
    private static final String ARG_HEADER = "HEADER";

    private final PublishSubject<Integer> results = PublishSubject.create();

    public static ErrorFragment newInstance(String title, String message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the arguments set by newInstance. On an instance made any other way, getArguments() is
     * null and this throws. It must run before the base class asks for getTitleRes to take effect.
     */
    public void setHeaderTitle(int titleRes) {
        getArguments().putInt(ARG_HEADER, titleRes);
    }

    public Observable<Integer> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        // Falls back to R.string.Error when no header was set.
        return getArguments().getInt(ARG_HEADER, R.string.Error);
    }

    @Override
    public int getStepCode() {
        return 100;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title becomes the step message. The message goes into the error view, which is made
        // visible here.
        message(getArguments().getString(ARG_TITLE));
        TextView error = view.findViewById(R.id.wizard_step_error);
        error.setText(getArguments().getString(ARG_MESSAGE));
        error.setVisibility(View.VISIBLE);
        button(R.string.Ok, v -> results.onNext(1));
    }
}
