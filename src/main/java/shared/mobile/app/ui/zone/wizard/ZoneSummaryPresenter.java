/*
 * Wizard step that lists the names of the cameras about to join a zone and offers Back and
 * Confirm, each reported through its own completable. The camera ids travel in the fragment
 * arguments as a long array. Their names are looked up from the camera manager each time the view
 * is built.
 */
package shared.mobile.app.ui.zone.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Completable;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;

/**
 * The cameras about to move into the zone, to confirm or go back from.
 */
public class ZoneSummaryPresenter extends WizardStepFragment {

    private static final String ARG_SCREEN_WIDTH = "SCREEN_WIDTH";
    private static final String ARG_ZONE_NAME = "ZONE_NAME";
    private static final String ARG_CAMERA_IDS = "CAMERA_IDS";

    /**
     * A completable signals only once; later taps call onComplete on a finished subject, which has
     * no effect.
     */
    private final CompletableSubject confirmClicked = CompletableSubject.create();
    private final CompletableSubject backClicked = CompletableSubject.create();

    public static ZoneSummaryPresenter newInstance(int screenWidth, String zoneName, ArrayList<Long> cameraIds) {
        ZoneSummaryPresenter presenter = new ZoneSummaryPresenter();
        Bundle args = new Bundle();
        args.putInt(ARG_SCREEN_WIDTH, screenWidth);
        args.putString(ARG_ZONE_NAME, zoneName);
        // The bundle stores a primitive long array, so the boxed list is copied out; a null id
        // would throw when unboxed.
        long[] ids = new long[cameraIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = cameraIds.get(i);
        }
        args.putLongArray(ARG_CAMERA_IDS, ids);
        presenter.setArguments(args);
        return presenter;
    }

    public Completable confirmClicked() {
        return confirmClicked;
    }

    public Completable backClicked() {
        return backClicked;
    }

    @Override
    public int getTitleRes() {
        return R.string.Summary;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.CamerasMoveTo, getArguments().getString(ARG_ZONE_NAME)));
        for (long id : getArguments().getLongArray(ARG_CAMERA_IDS)) {
            TextView name = new TextView(getContext());
            name.setText(M2Application.getCameraManager().getCameraNameById(id));
            // Each name is given at least half the screen width, as in the camera selection step.
            name.setMinWidth(getArguments().getInt(ARG_SCREEN_WIDTH) / 2);
            ((android.widget.LinearLayout) view.findViewById(R.id.wizard_step_options)).addView(name);
        }
        // Back is an option row and Confirm is the step's main button.
        addOption(getString(R.string.Back), v -> backClicked.onComplete());
        button(R.string.Confirm, v -> confirmClicked.onComplete());
    }
}
