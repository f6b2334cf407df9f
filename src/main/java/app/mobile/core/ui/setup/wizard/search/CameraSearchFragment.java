/*
 * Exposes four PublishSubjects to the host: found devices, next-step requests and header icon
 * modes go out, and refresh requests come in. The search follows the fragment's life: onResume
 * starts the sniffer, onPause stops it, and each refresh value restarts it after clearing the
 * listed rows. The found, lost and error callbacks post their view work to the main looper and
 * skip it when root is null. Each found camera's row is tagged with its MAC so a later loss can
 * find and remove it.
 */
package app.mobile.core.ui.setup.wizard.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.common.core.ui.setup.wizard.WizardStepFragment;
import app.mobile.core.data.session.StreamStateHolder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import sdk.camera.impl.sniffer.CameraSnifferImpl;
import sdk.camera.impl.sniffer.SnifferCallback;

/**
 * Searches the local network for cameras while it shows and lists what it finds; a camera is
 * chosen by tapping it. The header shows loading while searching (1) and a refresh action once a
 * camera is found (0); a refresh starts the search again.
 */
public class CameraSearchFragment extends WizardStepFragment implements SnifferCallback {

    /**
     * PublishSubjects keep no values, so a host that subscribes late misses anything emitted
     * before.
     */
    private final PublishSubject<Device> deviceFound = PublishSubject.create();
    private final PublishSubject<Integer> nextStep = PublishSubject.create();
    private final PublishSubject<Integer> headerIconMode = PublishSubject.create();
    private final PublishSubject<Integer> refreshSubject = PublishSubject.create();
    /**
     * The found, lost and error callbacks post through this handler so that rows and messages
     * change on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first search and then reused across pause, resume and refreshes.
     */
    private CameraSnifferImpl sniffer;
    private Disposable refreshes;

    public Observable<Device> getDeviceFound() {
        return deviceFound;
    }

    public Observable<Integer> getNextStep() {
        return nextStep;
    }

    public Observable<Integer> getHeaderIconMode() {
        return headerIconMode;
    }

    public Subject<Integer> getRefreshSubject() {
        return refreshSubject;
    }

    @Override
    public int getTitleRes() {
        return R.string.SearchingForCameras;
    }

    @Override
    public int getStepCode() {
        return 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.SearchingForCamerasMessage));
        // Emits 2 on nextStep and leaves the choice of step to the host.
        button(R.string.MyCameraIsNotListed, v -> nextStep.onNext(2));
        // Lives from view creation until onDestroyView disposes it; each value runs a full restart
        // of the search.
        refreshes = refreshSubject.subscribe(ignored -> startSearch());
    }

    @Override
    public void onResume() {
        super.onResume();
        startSearch();
    }

    @Override
    public void onPause() {
        if (sniffer != null) {
            sniffer.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        refreshes.dispose();
        super.onDestroyView();
    }

    private void startSearch() {
        // Rows are cleared before the loading icon (1) is shown, so a restart never lists a camera
        // twice.
        clearOptions();
        headerIconMode.onNext(1);
        if (sniffer == null) {
            // The SDK endpoint is the app's base URL with /rest/v2.2/ appended.
            sniffer = new CameraSnifferImpl(requireContext().getApplicationContext(), this, M2Application.getBaseUrl() + "/rest/v2.2/");
            sniffer.setStateHolder(new StreamStateHolder());
        }
        sniffer.start();
    }

    @Override
    public void onCameraFound(Device device) {
        mainHandler.post(() -> {
            // When root is null there is no layout to add a row to, so the whole callback is
            // dropped and the header is left unchanged.
            if (root == null) {
                return;
            }
            headerIconMode.onNext(0);
            // The label has the form "<manufacturer> <model name> (<host>)".
            String label = device.getModelInfo().getManufacturer() + " " + device.getModelInfo().getModelName()
                    + " (" + device.getAddress().getHost() + ")";
            // The MAC tag is what onCameraLost searches for. A tap emits this device on
            // deviceFound.
            addOption(label, v -> deviceFound.onNext(device)).setTag(device.getAddress().getMac());
        });
    }

    @Override
    public void onCameraLost(Device device) {
        mainHandler.post(() -> {
            if (root != null) {
                // The lookup searches the whole root by MAC. A camera that was never listed, or is
                // already removed, gives null and nothing changes.
                View row = root.findViewWithTag(device.getAddress().getMac());
                if (row != null) {
                    ((android.view.ViewGroup) row.getParent()).removeView(row);
                }
            }
        });
    }

    @Override
    public void onDeviceDetected(Device device) {
        // Emits straight away on the sniffer's calling thread, without the main-thread post or
        // root check that the other callbacks use.
        deviceFound.onNext(device);
    }

    @Override
    public void onError(MobileSdkError error) {
        mainHandler.post(() -> {
            // The header leaves loading even when the view is gone. The SDK's description is shown
            // only while root exists.
            headerIconMode.onNext(0);
            if (root != null) {
                message(error.getDescription());
            }
        });
    }
}
