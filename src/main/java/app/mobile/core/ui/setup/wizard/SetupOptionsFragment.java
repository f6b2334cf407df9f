/*
 * Offered when a network search did not find the camera. It has two options that emit 1 to enter
 * an address or 0 to search again, through getResults.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * When the search did not find the camera: enter its address (1) or search again (0).
 */
public class SetupOptionsFragment extends WizardStepFragment {

    private final PublishSubject<Integer> results = PublishSubject.create();

    public Observable<Integer> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        return R.string.CameraNotFound;
    }

    @Override
    public int getStepCode() {
        return 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.CameraNotFoundMessage));
        // Options appear in the order they are added, so entering an address is listed before
        // searching again.
        addOption(getString(R.string.EnterIpAddress), v -> results.onNext(1));
        addOption(getString(R.string.SearchAgain), v -> results.onNext(0));
    }
}
