/*
 * Each attach fetches the microphone status for the camera from the camera service. On the main
 * thread it then shows the state and enables the toggle, or shows an error. detachView clears the
 * subscription, so an answer that arrives later is dropped.
 */
package shared.mobile.app.ui.microphone.presenter;

import com.norlenex.nubo.application.M2Application;

import app.mvp.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import shared.mobile.app.ui.microphone.view.MicrophoneView;

/**
 * Loads the camera's microphone state for the view; the switch is usable once it is known.
 */
public class MicrophonePresenter extends BasePresenter<MicrophoneView> {

    private final long cameraId;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MicrophonePresenter(long cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void attachView(MicrophoneView view) {
        super.attachView(view);
        disposables.add(M2Application.getApiClient().getCameraService().getMicrophoneStatus(cameraId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    // Guards against a result arriving after the view has gone. The state is set
                    // before the toggle is enabled.
                    if (isViewAttached()) {
                        getView().onMicrophoneStateChanged(status.isEnabled());
                        getView().enableToggle();
                    }
                }, throwable -> {
                    if (isViewAttached()) {
                        getView().showError();
                    }
                }));
    }

    @Override
    public void detachView() {
        super.detachView();
        disposables.clear();
    }
}
