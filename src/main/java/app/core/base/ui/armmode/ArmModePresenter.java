/*
 * Drives the arm mode screen. attachView shows the selectable modes and, if the stored camera has
 * one, marks its current mode. switchArmMode asks the CameraManager to set a mode, observes the
 * result on the Android main thread, and then shows the new mode or an error. Subscriptions go
 * into a CompositeDisposable that detachView clears, and both callbacks check isViewAttached, so a
 * result arriving after detach changes nothing.
 */
package app.core.base.ui.armmode;

import app.camera.manager.CameraContract.CameraManager;
import app.events.Camera;
import app.mvp.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers a camera's arm modes (Private is the camera's on/off switch, not offered here) and
 * switches it to the chosen one.
 */
public class ArmModePresenter extends BasePresenter<ArmModeView> {

    private final CameraManager cameraStore;
    private final long cameraId;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ArmModePresenter(CameraManager cameraStore, long cameraId) {
        this.cameraStore = cameraStore;
        this.cameraId = cameraId;
    }

    @Override
    public void attachView(ArmModeView view) {
        super.attachView(view);
        List<Camera.ArmMode> modes = new ArrayList<>();
        for (Camera.ArmMode mode : Camera.ArmMode.values()) {
            if (mode != Camera.ArmMode.Private) {
                modes.add(mode);
            }
        }
        view.showArmModes(modes);
        // A missing camera, or one with no mode yet, leaves the current mode unshown rather than
        // failing.
        Camera camera = cameraStore.getCamera(cameraId);
        if (camera != null && camera.getArmMode() != null) {
            view.showArmMode(camera.getArmMode());
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        // clear, unlike dispose, lets the same presenter add new subscriptions after a later
        // attach.
        disposables.clear();
    }

    public void switchArmMode(Camera.ArmMode mode) {
        disposables.add(cameraStore.setArmMode(cameraId, mode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onSwitched(mode), this::onSwitchFailed));
    }

    private void onSwitched(Camera.ArmMode mode) {
        if (isViewAttached()) {
            getView().hideProgress();
            getView().showArmMode(mode);
        }
    }

    private void onSwitchFailed(Throwable throwable) {
        if (isViewAttached()) {
            getView().hideProgress();
            getView().showError();
        }
    }
}
