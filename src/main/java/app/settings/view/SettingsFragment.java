/*
 * Shows and edits one zone's settings, with the zone ID taken from the ZONE_ID argument. Each
 * onCreateView builds the binding and a new SettingsPresenter for that ID, then sets up the name
 * input, camera list and refresh button. The presenter is attached and detached as the fragment
 * becomes visible or hidden, driven by the user-visible hint and by the resume and pause
 * callbacks. It reports back through the SettingsView methods, which post their view changes to
 * the main thread. The fragment sends name edits to the presenter and opens camera screens from
 * list clicks.
 */
package app.settings.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.camerasettings.CameraSettingsActivity;
import com.norlenex.nubo.feature.zonesettings.ZoneSettingNewCameraActivity;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import lib.core.thread.BackgroundRunner;
import app.events.Camera;
import app.main.core.databinding.SettingsBinding;
import app.util.ThreadUtils;
import shared.mobile.app.ui.widget.button.ButtonView;
import app.main.core.ui.home.settings.adapter.CameraAdapter;
import app.main.core.ui.home.settings.adapter.CameraAdapterListener;
import app.main.core.ui.home.settings.adapter.CameraDividerDecoration;
import app.main.core.ui.home.settings.presenter.SettingsPresenter;
import app.main.core.ui.home.settings.view.SettingsView;
import app.device.FormValidator;
import app.device.KeyboardUtils;

import java.util.List;

/**
 * Fragment which is displayed with a zone's settings
 */

public class SettingsFragment extends Fragment implements SettingsView {
    /**
     * Last name received through setZoneName; openNewCamera passes it on, so it is null until the
     * presenter has supplied one.
     */
    private String zoneName;
    /**
     * -1 when no ZONE_ID argument was given.
     */
    private long zoneId;
    private SettingsBinding binding;
    private SettingsPresenter presenter;
    private CameraAdapter adapter;

    private static final String TAG = "SettingsFragment";

    @Override
    public void setZoneName(String name) {
        this.zoneName = name;
        // Unlike the other show methods, this one does not go through ThreadUtils.runOnMainThread directly.
        BackgroundRunner.run(()-> {
            displayZoneName(name);
        });
    }

    /**
     * The Refresh button only triggers a connectivity check; it does not call the presenter.
     */
    private void setupRefreshButton() {
        ViewGroup container = binding.getRoot().findViewById(R.id.layout_purple_button_container);
        ButtonView.setup(container, getString(R.string.Refresh));
        View.OnClickListener listener = view -> NetworkChangeReceiver.checkConnection();
        container.findViewById(R.id.purple_button).setOnClickListener(listener);
    }

    private void displayZoneName(String name) {
        binding.zoneNameInput.setText(name);
    }

    @Override
    public void showContent() {
        ThreadUtils.runOnMainThread(this::displayContent);
    }

    @Override
    public void showCameras(final List<Camera> cameras) {
        // Replaces the adapter's cameras; the adapter exists only once onCreateView has run
        // setupCameraList.
        ThreadUtils.runOnMainThread(() -> {
            adapter.setCameras(cameras);
        });
    }

    @Override
    public void showServerError() {
        ThreadUtils.runOnMainThread(this::displayServerError);
    }

    @Override
    public void showNoInternet() {
        ThreadUtils.runOnMainThread(this::displayNoInternet);
    }

    @Override
    public void showNameError(@StringRes final int stringRes) {
        ThreadUtils.runOnMainThread(() -> {
            displayNameError(stringRes);
        });
    }

    private void displayNameError(final int stringRes) {
        binding.zoneNameLayout.setError(getString(stringRes));
    }

    @Override
    public void showUpdatedName(final String name) {
        ThreadUtils.runOnMainThread(() -> {
            displayUpdatedName(name);
        });
    }

    private void displayUpdatedName(final String name) {
        binding.zoneNameLayout.setError(null);
        binding.zoneNameInput.setText(name);
        binding.zoneNameInput.clearFocus();
    }

    /**
     * Start an activity to add a new camera to this zone.
     */
    private void openNewCamera() {
        // Passes both the zone ID and the current name to the new-camera screen.
        startActivity(ZoneSettingNewCameraActivity.createIntent(getActivity(), this.zoneId, zoneName));
    }

    /**
     * Start an activity to view and modify camera settings.
     *
     * @param index index in our adapter.
     */
    private void openCameraSettings(int index) {
        // index is the adapter position reported by the click listener. Request code 0 is never
        // checked, because onActivityResult refreshes the list for any result.
        long cameraId = this.adapter.getCamera(index)
                .getId();
        Intent intent = CameraSettingsActivity.createIntent(getActivity(), cameraId, this.zoneId);
        startActivityForResult(intent, 0);
        // Called right after starting the activity so the slide transition applies to the screen
        // just started.
        getActivity().overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
    }

    /**
     * Triggered by an editor action on the zone name input; submits the name on "done".
     */
    private boolean onNameSubmitted(int actionId) {
        // Any earlier error is cleared on every editor action; showNameError below posts through
        // the main thread, so a new error lands after this clear.
        binding.zoneNameLayout.setError(null);

        switch (actionId) {
            // Only the done action is handled and consumed (true); other actions return false,
            // leaving default handling to the system. A name passing FormValidator.isValidName
            // goes to the presenter and the keyboard is hidden; a failing one keeps focus and
            // shows the special-characters error.
            case EditorInfo.IME_ACTION_DONE:
                String zoneName = binding.zoneNameInput.getText()
                        .toString();
                if (FormValidator.isValidName(zoneName)) {
                    this.presenter.updateZoneName(zoneName);
                    KeyboardUtils.hideKeyboard(getActivity());
                    binding.zoneNameInput.clearFocus();
                } else {
                    showNameError(R.string.ZoneNameSpecialCharactersError);
                }
                return true;
        }
        return false;
    }

    /**
     * Sets up the camera list with its adapter, layout manager and divider.
     */
    private void setupCameraList() {
        this.adapter = createAdapter();
        // Must come before setAdapter: RecyclerView refuses to change stable-ID mode once the
        // adapter has observers.
        this.adapter.setHasStableIds(true);

        binding.cameraList.setLayoutManager(new LinearLayoutManager(getContext()));


        binding.cameraList.setAdapter(this.adapter);

        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.divider_settings_camera_list);

        CameraDividerDecoration dividerItemDecoration = new CameraDividerDecoration(divider);

        binding.cameraList.addItemDecoration(dividerItemDecoration);
    }

    /**
     * AdapterListener here is used to receive and process click event from {@link CameraAdapterListener} in {@link CameraAdapter}.
     *
     * @return new <code>CameraAdapter</code>.
     */
    @NonNull
    private CameraAdapter createAdapter() {
        // A click on a camera row opens its settings; the add row opens the new-camera screen.
        return new CameraAdapter(getContext(), new CameraAdapterListener() {
            @Override
            public void onCameraClick(int index) {
                openCameraSettings(index);
            }

            @Override
            public void onAddCameraClick() {
                openNewCamera();
            }
        });
    }

    /**
     * Display no internet connection
     */
    private void displayNoInternet() {
        // INVISIBLE keeps the content's space in the layout, so switching between content and
        // error does not shift the screen.
        binding.contentLayout.setVisibility(View.INVISIBLE);
        binding.errorLayout.errorMessage.setText(R.string.NoInternetConnection);
        binding.errorLayout.getRoot()
                .setVisibility(View.VISIBLE);
    }

    /**
     * Display content
     */
    private void displayContent() {
        binding.errorLayout.getRoot()
                .setVisibility(View.INVISIBLE);
        binding.contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Display server error
     */
    private void displayServerError() {
        binding.contentLayout.setVisibility(View.INVISIBLE);
        binding.errorLayout.errorMessage.setText(R.string.ServerError);
        binding.errorLayout.getRoot()
                .setVisibility(View.VISIBLE);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return onNameSubmitted(actionId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored; any return from a started activity redraws the
        // whole list.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Falls back to -1 both when there are no arguments and when ZONE_ID is absent.
        this.zoneId = args != null ? args.getLong("ZONE_ID", -1L) : -1L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false);
        // A fresh presenter is made with each view, tied to this zone ID; it is attached later by
        // resume or the visibility hint, not here.
        this.presenter = new SettingsPresenter(M2Application.getZoneManager(), M2Application.getCameraRepository(), this.zoneId);
        setupViews();
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches only if the fragment is not the visible page; a visible fragment keeps its
        // presenter attached through the pause. Focus and any name error are reset either way.
        if (!getUserVisibleHint()) {
            pausePresenter();
        }

        binding.zoneNameInput.clearFocus();
        binding.zoneNameLayout.setError(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches only for the visible page, so a page resumed in the background stays detached
        // until setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            resumePresenter();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes drive attach and detach directly. Before onCreateView the presenter
        // is still null, and the helpers then do nothing.
        if (isVisibleToUser) {
            resumePresenter();
        } else {
            pausePresenter();
        }
    }

    private void pausePresenter() {
        // Null until onCreateView has created the presenter.
        if (this.presenter != null) {
            this.presenter.detachView();
        }
    }

    private void resumePresenter() {
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
    }

    /**
     * Setup the views. If you have no right to edit name, {@link #setupZoneNameInput()}
     * will disable it. {@link #setupCameraList()} will show the camera lists and {@link #setupRefreshButton()}
     * will setup a refresh button for user.
     */
    private void setupViews() {
        setupZoneNameInput();
        setupCameraList();
        setupRefreshButton();
    }


    private void setupZoneNameInput() {
        // Editing needs full access or the EDIT_SETTINGS permission. Otherwise the input is
        // disabled and no editor listener is set, so no name can be submitted.
        if (M2Application.getUserRightsManager().getRights().hasFullAccess() || M2Application.getUserRightsManager().getRights()
                .getPermissions().contains("EDIT_SETTINGS")) {
            binding.zoneNameInput.setOnEditorActionListener(

                    this::onEditorAction);
        } else {
            binding.zoneNameInput.setEnabled(false);
        }
    }
}
