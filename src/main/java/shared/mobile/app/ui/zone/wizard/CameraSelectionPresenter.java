/*
 * Wizard step that lists the account's cameras as checkboxes and emits the checked camera ids when
 * Next is pressed. It leaves out cameras already in the excluded zone and cameras whose names do
 * not contain the search query. The checked ids live in a set that outlives each redraw, so a new
 * query rebuilds the rows without losing earlier choices. setSearchQuery may arrive before the
 * view exists; it then only stores the query, and the first draw in onViewCreated applies it.
 */
package shared.mobile.app.ui.zone.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.common.core.ui.setup.wizard.WizardStepFragment;
import app.events.Camera;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Picks cameras of the account (all, or those outside one zone), filtered by the search query.
 */
public class CameraSelectionPresenter extends WizardStepFragment {

    private static final String ARG_SCREEN_WIDTH = "SCREEN_WIDTH";
    private static final String ARG_EXCLUDED_ZONE = "EXCLUDED_ZONE";

    private final PublishSubject<Set<Long>> cameraIdsSelected = PublishSubject.create();
    /**
     * Checked camera ids, kept across redraws so a camera hidden by the current query stays
     * chosen.
     */
    private final Set<Long> selected = new HashSet<>();
    private String query = "";

    public static CameraSelectionPresenter newInstance(int screenWidth) {
        // The default zone id of -1 drops only cameras whose zone id equals -1.
        return newInstanceExcludingZone(screenWidth, -1L);
    }

    public static CameraSelectionPresenter newInstanceExcludingZone(int screenWidth, long zoneId) {
        CameraSelectionPresenter presenter = new CameraSelectionPresenter();
        Bundle args = new Bundle();
        args.putInt(ARG_SCREEN_WIDTH, screenWidth);
        args.putLong(ARG_EXCLUDED_ZONE, zoneId);
        presenter.setArguments(args);
        return presenter;
    }

    public Observable<Set<Long>> cameraIdsSelected() {
        return cameraIdsSelected;
    }

    public void setSearchQuery(String query) {
        this.query = query;
        // Before the view exists there are no rows to rebuild, so only the stored query changes.
        if (root != null) {
            showCameras();
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.SelectCameras;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.SelectTheCamerasForThisZone));
        showCameras();
        button(R.string.Next, v -> {
            // With nothing checked, Next does nothing. A copy is emitted so that later checks do
            // not change the set a subscriber holds.
            if (!selected.isEmpty()) {
                cameraIdsSelected.onNext(new HashSet<>(selected));
            }
        });
    }

    private void showCameras() {
        // Each call rebuilds every row, so the old rows go first.
        clearOptions();
        long excludedZone = getArguments().getLong(ARG_EXCLUDED_ZONE);
        LinearLayout options = root.findViewById(R.id.wizard_step_options);
        for (Camera camera : M2Application.getCameraManager().getCameras()) {
            // This is a case-insensitive substring match in the device locale: the query "door"
            // keeps "Front Door", and an empty query keeps every name.
            if (camera.getZoneId() == excludedZone
                    || !camera.getName().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                continue;
            }
            CheckBox row = new CheckBox(getContext());
            row.setText(camera.getName());
            row.setMinWidth(getArguments().getInt(ARG_SCREEN_WIDTH) / 2);
            // The checked state is set before the listener is attached, so restoring it does not
            // fire a change.
            row.setChecked(selected.contains(camera.getId()));
            row.setOnCheckedChangeListener((box, checked) -> {
                if (checked) {
                    selected.add(camera.getId());
                } else {
                    selected.remove(camera.getId());
                }
            });
            options.addView(row);
        }
    }
}
