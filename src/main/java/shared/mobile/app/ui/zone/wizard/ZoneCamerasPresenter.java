/*
 * Wizard step that offers two ways to fill a zone. Adding a new camera refreshes the camera info
 * repository and emits its wizard models on the main thread. Picking existing cameras emits the
 * camera count. The existing-camera option appears only when the count is above zero.
 * Subscriptions started by taps are held in one container and cleared when the view is destroyed,
 * so no emission reaches a step whose view is gone.
 */
package shared.mobile.app.ui.zone.wizard;

import android.os.Bundle;
import android.view.View;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.SupportedWizardModel;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

/**
 * How cameras come into a zone: a new camera through the camera wizard (with the supported
 * models), or the account's existing cameras, offered when it has any.
 */
public class ZoneCamerasPresenter extends WizardStepFragment {

    private static final String ARG_ZONE_NAME = "ZONE_NAME";
    private static final String ARG_JUST_REMOVED = "JUST_REMOVED";

    private final PublishSubject<List<SupportedWizardModel>> cameraModelsSelected = PublishSubject.create();
    private final PublishSubject<Integer> cameraCountLoaded = PublishSubject.create();
    /**
     * Holds the model subscriptions; each tap on the new camera option adds one more.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static ZoneCamerasPresenter newInstance(String zoneName, boolean backEnabled, boolean justRemoved) {
        ZoneCamerasPresenter presenter = new ZoneCamerasPresenter();
        Bundle args = new Bundle();
        args.putString(ARG_ZONE_NAME, zoneName);
        args.putBoolean(ARG_BACK_ENABLED, backEnabled);
        args.putBoolean(ARG_JUST_REMOVED, justRemoved);
        presenter.setArguments(args);
        return presenter;
    }

    public Observable<List<SupportedWizardModel>> cameraModelsSelected() {
        return cameraModelsSelected;
    }

    public Observable<Integer> cameraCountLoaded() {
        return cameraCountLoaded;
    }

    @Override
    public int getTitleRes() {
        return R.string.AddCameras;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String zoneName = getArguments().getString(ARG_ZONE_NAME);
        // The message changes when this step follows a camera removal; both forms take the zone
        // name.
        message(getString(getArguments().getBoolean(ARG_JUST_REMOVED) ? R.string.CameraRemovedAddCamerasTo : R.string.AddCamerasTo, zoneName));
        addOption(getString(R.string.AddNewCamera), v -> {
            // The camera wizard names the models by their types, so those load along.
            M2Application.getCameraInfoRepository().refresh();
            // Results move to the main thread so that subscribers may touch views.
            disposables.add(M2Application.getCameraInfoRepository().getWizardModels()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cameraModelsSelected::onNext));
        });
        // Read once when the view is built, so a tap emits this value, not a fresh count.
        int cameraCount = M2Application.getCameraManager().getCameraCount();
        if (cameraCount > 0) {
            addOption(getString(R.string.AddExistingCameras), v -> cameraCountLoaded.onNext(cameraCount));
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing rather than disposing keeps the container usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }
}
