/*
 * Tells the user the camera was added and offers a single Done button. Tapping it emits 1 through
 * getResults. Back navigation is turned off, so the only way forward is that emission.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The camera is in the account; Done goes on to its zone.
 */
public class CameraAddedFragment extends WizardStepFragment {

    private final PublishSubject<Integer> results = PublishSubject.create();

    public static CameraAddedFragment newInstance() {
        return new CameraAddedFragment();
    }

    public Observable<Integer> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        return R.string.CameraAdded;
    }

    @Override
    public boolean isGoBackEnabled() {
        return false;
    }

    @Override
    public int getStepCode() {
        return 7;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.CameraAddedMessage));
        // Every tap emits 1 again. Subscribers that arrive after a tap don't see it.
        button(R.string.Done, v -> results.onNext(1));
    }
}
