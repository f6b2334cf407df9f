/*
 * Shows the cameras of one zone as a vertical list and turns taps, orientation changes and
 * presenter callbacks into live streams, settings screens and firmware update prompts. The zone
 * id, a camera to scroll to and a start-stream flag are read from the arguments in onCreate,
 * before onCreateView builds the adapter that onResume subscribes to. A single-thread executor
 * exists from onAttach to onDetach and runs adapter releases and full-screen openings off the UI
 * thread; startCamera posts the stream dialog back to the UI thread. Stream and firmware
 * subscriptions are added in onResume and onCameraListChanged and cleared in onPause. While the
 * stream dialog or an error dialog is showing, or the fragment is not visible to the user, most
 * updates are skipped.
 */
package dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.events.FirmwareEvent;
import app.camera.manager.api.CameraController;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.events.Camera;
import app.camera.model.status.CameraStatus;
import app.mobile.client.databinding.DashboardBinding;
import app.mobile.client.display.DisplayUtils;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.common.core.ui.search.SpacingItemDecoration;
import app.dashboard.adapter.DashboardRecyclerAdapter;
import app.dashboard.camera.holder.CameraViewHolder;
import app.dashboard.camera.listener.CameraClickListener;
import app.dashboard.presenter.DashboardFragmentPresenter;
import app.liveplayer.dialog.LivePlayDialog;
import app.mobile.core.ui.zone.settings.ZoneSettingsAction;
import app.log.Logger;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.camerasettings.CameraSettingsActivity;
import com.norlenex.nubo.feature.common.recyclerview.layoutmanagers.CustomLinearLayoutManager;
import com.norlenex.nubo.feature.setup.doorbell.DoorbellWizardActivity;
import com.norlenex.nubo.feature.timeline.TimelineActivity;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class DashboardFragment extends Fragment implements DashboardView {
    private static final String TAG = "DashboardFragment";
    private static final String START_STREAM_EXTRA = "START_STREAM";
    private DashboardFragmentPresenter presenter;
    private DashboardRecyclerAdapter cameraAdapter;
    private long zoneId;
    private DashboardBinding binding;
    private CameraController cameraController;
    /**
     * Handed to the adapter so a row can toggle FLAG_KEEP_SCREEN_ON on the window; onPause calls
     * it with false so the flag does not outlive the screen.
     */
    private KeepOnListener keepOnListener = keepOn -> setKeepScreenOn(keepOn);
    /**
     * Camera to scroll to once the list is populated; it comes from the CAMERA_ID argument
     * (default -1), only values above 0 act, and it is set to -1 after a successful scroll.
     */
    private long pendingCameraId;
    private boolean startStreamOnOpen;
    private ExecutorService executor;
    private final CompositeDisposable firmwareSubscriptions = new CompositeDisposable();
    private final CompositeDisposable streamSubscriptions = new CompositeDisposable();
    private FirmwareUpgradeManager firmwareManager;
    private Dialog errorDialog;
    private LivePlayDialog streamDialog;
    private CameraClickListener clickListener;
    /**
     * Set on the first camera list so scrollToPendingCamera is posted from onCameraListChanged at
     * most once; nothing in this class sets it back to false.
     */
    private boolean scrollRequested;

    /**
     * Both null checks matter because the adapter can call the listener after the fragment has
     * lost its activity.
     */
    private void setKeepScreenOn(boolean keepOn) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (keepOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Keeps the pending id when the camera is not in the list yet or the fragment is not added, so
     * a later call can still act. Example: pending id 42 found at index 3, auto-stream not
     * disabled for 42, startStreamOnOpen true gives scrollToCamera(list, 3, true) and then a
     * preview; with auto-stream disabled the flag becomes false and the list only scrolls.
     */
    private void scrollToPendingCamera() {
        if (pendingCameraId > 0) {
            int index = indexOfCamera(pendingCameraId);
            if (index > -1 && isAdded()) {
                scrollToCamera(binding.cameraList, index,
                        M2Application.getCameraSettings().isAutoStreamDisabled(pendingCameraId) ? false : startStreamOnOpen);
                pendingCameraId = -1;
            }
        }
    }

    private void notifyCameraChanged(final int position) throws Exception {
        binding.cameraList.getAdapter().notifyItemChanged(position);
    }

    private void showErrorDialog() {
        if (shouldSkipUpdate()) return;
        errorDialog = new AlertDialogBuilder(getContext())
                .setTitle(getString(R.string.Error))
                .setMessage(getString(R.string.SomethingWentWrong))
                .setPositiveButton(getString(R.string.Continue))
                .build();
        errorDialog.show();
    }

    /**
     * Maps a list position to the adapter's item id, cast to int for the presenter lookup; the
     * result can be null, so callers show the error dialog or skip the action.
     */
    private Camera getCameraAt(int position) {
        long itemId = cameraAdapter.getItemId(position);
        return presenter.getCamera((int) itemId);
    }

    /**
     * Forces portrait again after a stream closes; when the dialog was still playing, the list
     * returns to the camera that openCameraFullScreen stored in pendingCameraId, posted so it runs
     * after the next frame.
     */
    private void onStreamDialogDismissed(DialogInterface dialog) {
        setOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (streamDialog != null && streamDialog.isPlaying()) {
            binding.contentLayout.postOnAnimation(this::scrollToPendingCamera);
        }
    }

    /**
     * Runs on the executor. The id is stored so that dismissing the dialog scrolls back to this
     * row, and startCamera moves the dialog creation onto the UI thread.
     */
    private void openCameraFullScreen(final Camera camera) {
        cameraAdapter.releaseActive();
        if (camera != null) {
            this.pendingCameraId = camera.getId();
            startCamera(camera);
        }
    }

    /**
     * Finished events go to the camera controller together with the camera name; progress events
     * only redraw the matching row, and a camera no longer in the adapter (index -1) is ignored.
     */
    private void handleFirmwareEvent(final Camera camera, FirmwareEvent event) throws Exception {
        if (event.isFinished()) {
            cameraController.onFirmwareEvent(getActivity(), event, camera.getName());
        } else {
            final int itemPos = cameraAdapter.indexOfCamera(event.getCameraId());
            if (itemPos >= 0) cameraAdapter.notifyItemChanged(itemPos);
        }
    }

    private CameraClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = this::onCameraAction;
        }
        return clickListener;
    }

    /**
     * Linear search by id over the adapter's current list; returns the first match or -1, which
     * callers treat as "not present".
     */
    private int indexOfCamera(long cameraId) {
        int ret = -1;
        final List<Camera> data = cameraAdapter.getCameras();
        for (int i = 0; i < data.size(); i++) {
            final Camera cam = data.get(i);
            if (cam.getId() == cameraId) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads the active camera before releaseActive is called, then streams it if one was active;
     * reached from the executor when the device turns to landscape during a preview.
     */
    private void openSelectedCamera() {
        final Camera camera = cameraAdapter.getActiveCamera();
        cameraAdapter.releaseActive();
        if (camera != null) {
            startCamera(camera);
        }
    }

    private void openTimeline(final Camera camera) {
        if (getActivity() != null) {
            startActivity(TimelineActivity.newIntent(getActivity(), camera.getId()));
            getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.do_nothing);
        }
    }

    public interface KeepOnListener {
        void onKeepOnChanged(boolean keepOn);
    }

    /**
     * Runs on the executor from onPause; the null check covers a pause before onCreateView has
     * made the adapter.
     */
    private void clearAdapterState() {
        if (cameraAdapter != null) cameraAdapter.releaseActive();
    }

    @Override
    public void onConnectivityChanged(boolean isOnline) {
        if (isOnline) {
            showOnlineView();
        } else {
            showOfflineView();
        }
    }

    /**
     * The button only asks the receiver to check again; the views are switched later through
     * onConnectivityChanged.
     */
    private void setupNoInternetButton() {
        binding.getRoot().findViewById(R.id.no_internet_button).setOnClickListener(v -> NetworkChangeReceiver.checkConnection());
    }

    private void scrollRecyclerAfterAnimation(final RecyclerView recyclerView, final int position) {
        scrollRecyclerViewToPosition(recyclerView, position);
    }

    /**
     * Same release as clearAdapterState but reached from setUserVisibleHint, which can be called
     * before the adapter exists.
     */
    private void resetAdapterState() {
        if (cameraAdapter != null) cameraAdapter.releaseActive();
    }

    /**
     * Needs zoneId from onCreate for the initial cameras. The storage and audio permissions are
     * read once here, so a permission granted later only reaches the adapter when this view is
     * built again; the item animator is removed and 8 dp of spacing is converted to pixels for the
     * divider.
     */
    private void setupRecyclerView() {
        cameraAdapter = new DashboardRecyclerAdapter(
                M2Application.getDataManager().getZoneCameras(zoneId),
                getClickListener(),
                keepOnListener);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(M2Application.getAppContext(), RecyclerView.VERTICAL, false);
        binding.cameraList.setLayoutManager(layoutManager);
        binding.cameraList.setAdapter(cameraAdapter);
        binding.cameraList.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(8, getContext())));
        binding.cameraList.setItemAnimator(null);
        cameraAdapter.setSnapshotPermission(hasStoragePermission());
        cameraAdapter.setRecordPermission(hasRecordAudioPermission());
        OverScrollDecoratorHelper.setUpOverScroll(binding.cameraList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    @Override
    public void onUpgradableCamerasChanged(List<Camera> upgradingCameras) {
        // The list is copied into a HashSet, so a camera listed twice is offered only once;
        // nothing is prompted while hidden or while a dialog is showing.
        if (shouldSkipUpdate()) return;
        cameraController.promptForUpdates(getActivity(),
                new HashSet<>(upgradingCameras),
                true,
                this::onUpgradeStarted);
    }

    private void onUpgradeStarted(long id, boolean started) {
        // Only a started upgrade scrolls the list, and it does so without starting playback.
        if (started) {
            // A camera that has left the list (index -1) is not scrolled to.
            int pos = indexOfCamera(id);
            if (pos > -1) {
                scrollToCamera(binding.cameraList, pos, false);
            }
        }
    }

    private void setupViews() {
        setupRecyclerView();
        setupNoInternetButton();
    }

    /**
     * A new executor per attach, paired with the shutdown in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The navigation bar color is set on every configuration change on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setNavigationBarColor(
                    getContext().getResources().getColor(R.color.dark));
        // Turning back to portrait dismisses the stream, which reaches onStreamDialogDismissed;
        // turning to landscape while a row previews opens that row full screen through the
        // executor.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && isStreamDialogShowing()) {
            streamDialog.dismiss();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (cameraAdapter.isPreviewing()) {
                executor.execute(this::openSelectedCamera);
            }
        }
    }

    private void showStreamDialog(final Camera camera) {
        streamDialog = new LivePlayDialog(getActivity(), camera);
        streamDialog.show();
        // The dismiss listener is registered after show, so cleanup runs whenever the dialog
        // closes.
        streamDialog.setOnDismissListener(this::onStreamDialogDismissed);
    }

    /**
     * Example: isPlaying true and ACCELEROMETER_ROTATION equal to 1 gives
     * SCREEN_ORIENTATION_SENSOR; a stopped preview, a missing activity or auto-rotate off gives
     * portrait. The Boolean from the adapter stream is unboxed here.
     */
    private void updateOrientation(Boolean isPlaying) {
        FragmentActivity activity = getActivity();
        int orientation = (isPlaying && activity != null && isAutoRotateEnabled(activity)) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setOrientation(activity, orientation);
    }

    private void openTroubleshoot(int position) {
        Camera camera = getCameraAt(position);
        if (camera == null) {
            showErrorDialog();
        } else {
            // The two type checks are independent: a standard camera opens the zone settings
            // action, a doorbell opens its wizard, and a camera that is neither does nothing.
            if (camera.isStandardCamera())
                new ZoneSettingsAction(zoneId, camera.getId(), true).start(getActivity());
            if (camera.isDoorbell())
                getActivity().startActivity(DoorbellWizardActivity.createIntent(getActivity(), zoneId, camera.getId()));
        }
    }

    /**
     * Detach and attach in one transaction rebuild the view while resumed; onCreateView returns
     * the kept binding, so the adapter and its state survive. An IllegalStateException from the
     * commit is logged, not thrown.
     */
    private void reattachFragment() {
        try {
            if (getFragmentManager() != null && isResumed()) {
                Logger.info(TAG, "reattachFragment()::Resumed, re-attaching...");
                getFragmentManager()
                        .beginTransaction()
                        .detach(DashboardFragment.this)
                        .attach(DashboardFragment.this)
                        .commit();
            }
        } catch (IllegalStateException e) {
            Logger.exception(TAG, "reattachFragment()::Failed", e);
        }
    }

    /**
     * The scroll happens at once, but the preview starts 500 ms later, after the scroll animation,
     * because the view holder at that position has to be laid out before it can be found.
     */
    private void scrollToCamera(RecyclerView recyclerView, int position, boolean showStream) {
        recyclerView.getLayoutManager().scrollToPosition(position);
        if (showStream) {
            binding.contentLayout.postOnAnimationDelayed(() -> scrollRecyclerAfterAnimation(recyclerView, position), 500);
        }
    }

    private void setOrientation(Activity activity, int orientation) {
        if (activity != null) {
            Logger.info(TAG, "setOrientation()::orientation = " + orientation);
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * May be called from the executor thread. It stops if a stream is already showing, if updates
     * should be skipped, without an activity, or when the camera is null or not Connected;
     * otherwise the dialog is shown on the UI thread.
     */
    private void startCamera(Camera camera) {
        if (isStreamDialogShowing()) return;
        if (shouldSkipUpdate()) return;
        if (getActivity() == null) return;
        if (camera == null || camera.getStatus() != CameraStatus.Connected) return;
        getActivity().runOnUiThread(() -> showStreamDialog(camera));
    }

    private void scrollRecyclerViewToPosition(RecyclerView recyclerView, int pos) {
        try {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out,
            // and that null goes to the adapter unchanged; only a holder of another type is caught
            // and logged.
            CameraViewHolder holder = (CameraViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
            cameraAdapter.startPreviewAt(pos, holder);
        } catch (ClassCastException e) {
            Logger.exception(TAG, "scrollRecyclerViewToPosition  ", e);
        }
    }

    private boolean isStreamDialogShowing() {
        return streamDialog != null && streamDialog.isShowing();
    }

    private boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAutoRotateEnabled(final FragmentActivity activity) {
        // Auto-rotate counts as on only when the system setting is 1; a missing setting reads as
        // 0.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private void showOfflineView() {
        binding.cameraList.setVisibility(View.INVISIBLE);
        binding.noInternetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * True when the fragment is not visible to the user, or when either the stream dialog or the
     * error dialog is on screen.
     */
    private boolean shouldSkipUpdate() {
        if (getUserVisibleHint()) {
            if (streamDialog != null && streamDialog.isShowing() || errorDialog != null && errorDialog.isShowing())
                return true;
            else
                return false;
        } else
            return true;
    }

    private void showOnlineView() {
        binding.noInternetLayout.setVisibility(View.INVISIBLE);
        binding.cameraList.setVisibility(View.VISIBLE);
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Taps are ignored while a stream is showing. The camera is looked up once before the switch,
     * full screen runs on the executor, and view ids not listed here do nothing.
     */
    private void onCameraAction(final View view, final int position) {
        if (isStreamDialogShowing()) return;
        final Camera camera = getCameraAt(position);
        switch (view.getId()) {
            case R.id.full_screen_view:
                executor.execute(() -> openCameraFullScreen(camera));
                break;
            case R.id.troubleshoot_view:
                openTroubleshoot(position);
                break;
            case R.id.timeline_view:
                if (camera == null) showErrorDialog();
                else openTimeline(camera);
                break;
            case R.id.settings_view:
                if (camera == null) showErrorDialog();
                else startActivity(CameraSettingsActivity.createIntent(getActivity(), camera.getId(), zoneId));
                break;
            case R.id.text_enable_camera:
                if (camera == null) {
                    showErrorDialog();
                    break;
                }
                // Restores the camera's previous arm mode and, on the main thread, redraws only
                // this row; a failure is logged and the row stays as it was.
                M2Application.getDataManager().setArmMode(camera.getId(), camera.getPreviousArmMode())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() ->
                                        notifyCameraChanged(position),
                                throwable ->
                                        Logger.exception(TAG, "Failed to switch arm mode", throwable));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CAMERA_ID and START_STREAM are removed after reading so that a fragment rebuilt from the
        // same arguments does not scroll or stream again; ZONE_ID is kept. Without arguments
        // zoneId and pendingCameraId stay 0, and 0 triggers no scroll.
        if (getArguments() != null) {
            zoneId = getArguments().getLong("ZONE_ID", -1);
            pendingCameraId = getArguments().getLong("CAMERA_ID", -1);
            getArguments().remove("CAMERA_ID");
            startStreamOnOpen = getArguments().getBoolean(START_STREAM_EXTRA, false);
            getArguments().remove(START_STREAM_EXTRA);
        }
        presenter = new DashboardFragmentPresenter(M2Application.getDataManager(), zoneId);
        Logger.debug(TAG, "onCreate: ZONE " + zoneId);
        firmwareManager = M2Application.getComponent().firmwareUpgradeManager();
        cameraController = M2Application.getComponent().cameraController();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the kept binding means setupViews, and so the adapter and decorations, are
        // created only once per instance, including after reattachFragment.
        if (binding != null) return binding.getRoot();
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_dashboard, container, false);
        setupViews();
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        // Later executor work is rejected after shutdown, which is why setUserVisibleHint checks
        // isShutdown first.
        executor.shutdown();
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.verbose(TAG, "onPause: isVisible " + isVisible());
        super.onPause();
        // Detaching the presenter first stops list callbacks while the rest is torn down. Clearing
        // firmwareSubscriptions brings its size back to 0, so the next onCameraListChanged
        // subscribes again after resume.
        presenter.detachView();
        if (streamDialog != null && streamDialog.isShowing()) streamDialog.onSaveInstanceState();
        executor.execute(this::clearAdapterState);
        streamSubscriptions.clear();
        if (cameraAdapter != null) {
            for (Camera camera : cameraAdapter.getCameras()) {
                firmwareManager.cancelJobs(camera.getId());
            }
        }
        firmwareSubscriptions.clear();

        setOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        keepOnListener.onKeepOnChanged(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs cameraAdapter from onCreateView; each active-state change from the adapter sets
        // the screen orientation.
        presenter.attachView(this);
        if (streamDialog != null && streamDialog.isShowing()) streamDialog.onResume();
        streamSubscriptions.add(
                cameraAdapter.observeActive()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateOrientation));
    }

    /**
     * Refreshes the adapter, gives the open stream dialog the presenter's current copy of its
     * camera (a camera no longer found leaves the dialog as it is), posts the pending scroll once,
     * and subscribes to firmware events per camera.
     */
    @f.a.a_2
    @Override
    public void onCameraListChanged(List<Camera> cameras) {
        cameraAdapter.updateCameras(cameras);
        if (isStreamDialogShowing()) {
            Camera camera = streamDialog.getCamera();
            camera = presenter.getCamera(camera.getId());
            if (camera != null) streamDialog.updateCamera(camera);
        }
        if (!scrollRequested) {
            scrollRequested = true;
            binding.cameraList.postOnAnimation(this::scrollToPendingCamera);
        }
        //should only do this once
        if (firmwareSubscriptions.size() == 0) {
            // Runs only while no firmware subscription exists, so cameras added to the list later
            // are not watched until onPause clears the set and a new list arrives.
            for (Camera camera : cameras) {
                firmwareManager.observeJobs(camera.getId());
                firmwareSubscriptions.add(
                        firmwareManager.observeUpdates(camera.getId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(event -> handleFirmwareEvent(camera, event),
                                        throwable -> Logger.error(TAG, "getFirmwareUpgradeFlowable()::Failed: " + throwable.getMessage())));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible rebuilds the view when resumed; being hidden goes back to portrait.
        // Either way the adapter's active row is released on the executor when one is available.
        if (isVisibleToUser)
            reattachFragment();
        else
            setOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (executor != null && !executor.isShutdown())
            executor.execute(this::resetAdapterState);
    }
}
