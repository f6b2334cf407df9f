/*
 * Shows and edits the geofencing settings of one camera within one zone. onCreate reads the zone
 * and camera ids and takes the GeofenceManager from the application, and onResume binds the click
 * listeners and calls loadZoneArea. That method loads the zone's area, keeps it in the area field,
 * then asks whether geofencing is on, and the answer picks one of three layouts: area setup on any
 * load error, disabled, or enabled. The enabled layout attaches a map fragment, draws the area
 * circle once the map has loaded, and fills in the home and away modes. Area set and modify taps
 * reach the host through observeEditRequests. onPause drops the map and stops pending work.
 */
package camera.geofencing.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import app.log.Logger;
import app.camera.geofence.area.GeofenceArea;
import app.camera.manager.geofence.GeofenceManager;
import app.events.Camera;
import app.mobile.core.databinding.GeofencingSettingsBinding;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import app.device.ColorResolver;
import app.device.MapUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class GeofencingSettingsFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = "GeofencingSettingsFragm";

    private static final boolean LOGGING = true;
    private static final boolean VERBOSE_LOGGING = false;

    /**
     * Five, matching the five radio buttons put into each of the two maps below.
     */
    private static final int INITIAL_CAPACITY = 5;

    // Radio button view ids mapped to the arm mode they select
    private static final SparseArray<Camera.ArmMode> homeModes = new SparseArray<>(INITIAL_CAPACITY);
    /**
     * Both maps hold the same five modes, so onResume can walk them with one shared index.
     */
    private static final SparseArray<Camera.ArmMode> awayModes = new SparseArray<>(INITIAL_CAPACITY);

    static {
        homeModes.put(R.id.radio_home_armed, Camera.ArmMode.Armed);
        homeModes.put(R.id.radio_home_silent, Camera.ArmMode.Silent);
        homeModes.put(R.id.radio_home_disarmed, Camera.ArmMode.Disarmed);
        homeModes.put(R.id.radio_home_scheduled, Camera.ArmMode.Custom);
        homeModes.put(R.id.radio_home_nothing, Camera.ArmMode.Private);

        awayModes.put(R.id.radio_away_armed, Camera.ArmMode.Armed);
        awayModes.put(R.id.radio_away_silent, Camera.ArmMode.Silent);
        awayModes.put(R.id.radio_away_disarmed, Camera.ArmMode.Disarmed);
        awayModes.put(R.id.radio_away_scheduled, Camera.ArmMode.Custom);
        awayModes.put(R.id.radio_away_nothing, Camera.ArmMode.Private);
    }

    /**
     * Emits true when the user asks to set an area for the first time and false when they ask to
     * modify an existing one.
     */
    private final PublishSubject<Boolean> areaEditSubject = PublishSubject.create();
    /**
     * Cleared rather than disposed in onPause, so it can take new subscriptions when onResume
     * loads again.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private long zoneId;
    private long cameraId;
    private GeofencingSettingsBinding binding;
    private Dialog removeDialog;
    private GoogleMap googleMap;
    private GeofenceManager repository;
    /**
     * Set by fetchCameraForArea once the zone's area has loaded; drawAreaCircle and removeArea
     * read it and need it to be set by then.
     */
    private GeofenceArea area;

    private void onRemoveConfirmed() {
        removeDialog.dismiss();
        removeArea();
    }

    private void onRemoveCancelled() {
        removeDialog.dismiss();
    }

    /**
     * The switch reports each change, and that change is sent straight to the repository to be
     * saved.
     */
    private void bindSwitchListener() {
        binding.geofencingSwitch.setSwitchListener((v,i)->{
            onGeofencingSwitchChanged(v,i);
        });
    }

    /**
     * Shows the error's own message to the user as a long toast.
     */
    private void showError(Throwable throwable) throws Exception {
        Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void bindRemoveButton() {
        binding.removeAreaButton.setOnClickListener(view -> {
            confirmRemoveArea(view);
        });
    }

    private void bindCloseButton() {
        binding.closeButton.setOnClickListener(view -> {
            onCloseClicked(view);
        });
    }

    /**
     * Runs only after the repository has confirmed the save, so the layout follows the stored
     * value.
     */
    private void applyGeofencingEnabled(final boolean enabled) throws Exception {
        if (enabled) {
            showGeofencingEnabled();
        } else {
            showGeofencingDisabled();
        }
    }

    /**
     * On failure only a log entry is written, and the layout is left as it was.
     */
    private void saveGeofencingEnabled(boolean enabled) {
        subscriptions.add(repository.setGeofencingEnabled(cameraId, enabled)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> applyGeofencingEnabled(enabled),
                throwable -> Logger.error(TAG, "setGeofencingEnabled()::Failed: "
                    + throwable.getMessage())
            ));
    }

    /**
     * Keeps the loaded area for later drawing and removal, then chains to the enabled flag so
     * loadZoneArea receives a single Boolean.
     */
    private SingleSource<Boolean> fetchCameraForArea(GeofenceArea area) throws Exception {
        this.area = area;
        return repository.isGeofencingEnabled(cameraId);
    }

    /**
     * Maps the mode back to its radio button by reverse lookup; indexOfValue compares by identity,
     * which holds for enum constants, and keyAt turns the index into the view id.
     */
    private void selectAwayMode(Camera.ArmMode awayMode) throws Exception {
        ((RadioButton) binding.getRoot()
            .findViewById(awayModes.keyAt(awayModes.indexOfValue(awayMode))))
            .setChecked(true);
    }

    /**
     * Chooses the layout from the flag read after the area loaded.
     */
    private void applyGeofenceState(Boolean geofenceEnabled) throws Exception {
        if (geofenceEnabled) {
            showGeofencingEnabled();
        } else {
            showGeofencingDisabled();
        }
    }

    /**
     * The result is only logged and not observed on the main thread, so the radio buttons keep
     * whatever the user tapped.
     */
    private void saveAwayMode(Camera.ArmMode newMode) {
        subscriptions.add(repository.setAwayMode(cameraId, newMode)
            .subscribe(
                () -> Logger.debug(TAG, "setAwayModeForCamera()::"),
                throwable -> Logger.exception(TAG, "setAwayModeForCamera()::", throwable)
            ));
    }

    /**
     * Keeps only the description and the unchecked switch visible, hiding the area, map, modes and
     * remove button.
     */
    private void showGeofencingDisabled() {
        binding.geofencingDescription.setVisibility(View.VISIBLE);
        binding.geofencingSwitch.setVisibility(View.VISIBLE);
        binding.geofencingSwitch.setSwitchChecked(false);
        binding.areaSection.setVisibility(View.GONE);
        binding.mapSection.setVisibility(View.GONE);
        binding.areaButton.getRoot().setVisibility(View.GONE);
        binding.homeModeTitle.setVisibility(View.GONE);
        binding.homeModeGroup.setVisibility(View.GONE);
        binding.awayModeTitle.setVisibility(View.GONE);
        binding.awayModeGroup.setVisibility(View.GONE);
        binding.removeAreaButton.setVisibility(View.GONE);
    }

    private void selectHomeMode(Camera.ArmMode homeMode) throws Exception {
        ((RadioButton) binding.getRoot()
            .findViewById(homeModes.keyAt(homeModes.indexOfValue(homeMode))))
            .setChecked(true);
    }

    private void onModifyAreaRequested(View v) {
        areaEditSubject.onNext(false);
    }

    private void saveHomeMode(Camera.ArmMode newMode) {
        subscriptions.add(repository.setHomeMode(cameraId, newMode)
            .subscribe(
                () -> Logger.debug(TAG, "setHomeModeForCamera()::"),
                throwable -> Logger.exception(TAG, "setHomeModeForCamera()::", throwable)
            ));
    }

    private void onEditAreaRequested(View v) {
        areaEditSubject.onNext(true);
    }

    private void loadAwayMode() {
        subscriptions.add(repository.getAwayMode(cameraId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                cameraAwayMode -> selectAwayMode(cameraAwayMode),
                throwable -> Logger.error(TAG, "getAwayMode()::Failed: "
                    + throwable.getMessage())));
    }

    private void onLoadError(Throwable throwable) throws Exception {
        showAreaSetup();
    }

    private void loadHomeMode() {
        subscriptions.add(repository.getHomeMode(cameraId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                cameraHomeMode -> selectHomeMode(cameraHomeMode),
                throwable -> Logger.error(TAG, "getHomeMode()::Failed: "
                    + throwable.getMessage())));
    }

    /**
     * The two argument keys must match the ones onCreate reads back, so the fragment must be built
     * through this method.
     */
    public static GeofencingSettingsFragment newInstance(long zoneId, long cameraId) {
        Bundle args = new Bundle();
        args.putLong("ZONE_ID", zoneId);
        args.putLong("CAMERA_ID", cameraId);
        GeofencingSettingsFragment geoFragment = new GeofencingSettingsFragment();
        geoFragment.setArguments(args);
        return geoFragment;
    }

    /**
     * The area is unregistered by its request id; on success the layout falls back to area setup,
     * and on failure the error message is shown.
     */
    private void removeArea() {
        subscriptions.add(repository.unregisterArea(this.area.getRequestId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> showAreaSetup(),
                error -> showError(error)));
    }

    /**
     * Shows the full layout, with the placeholder and loading animation covering the map until
     * drawAreaCircle replaces them.
     */
    private void showGeofencingEnabled() {
        binding.geofencingDescription.setVisibility(View.VISIBLE);
        binding.geofencingSwitch.setVisibility(View.VISIBLE);
        binding.geofencingSwitch.setSwitchChecked(true);

        binding.areaSection.setVisibility(View.VISIBLE);
        binding.mapSection.setVisibility(View.VISIBLE);
        binding.mapPreview.mapPlaceholder.setVisibility(View.VISIBLE);

        startMapLoading();

        final SupportMapFragment mapFragment = (SupportMapFragment) getActivity()
            .getSupportFragmentManager()
            .findFragmentById(R.id.container_area);
        // When no map fragment is found or no map is held, a new one is placed in the map
        // container and getMapAsync later calls onMapReady. Otherwise the held map is drawn on
        // right away.
        if (mapFragment == null || googleMap == null) {
            SupportMapFragment newMapFragment = SupportMapFragment.newInstance();
            getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_map, newMapFragment)
                .commit();
            newMapFragment.getMapAsync(this);
        } else {
            drawAreaCircle();
        }
        binding.areaButton.addIcon.setVisibility(View.GONE);
        binding.areaButton.label.setText(R.string.ModifyArea);
        binding.areaButton.label.setTextColor(ColorResolver.getColor(R.color.dark));
        binding.areaButton.icon.clearColorFilter();
        binding.areaButton.getRoot().setVisibility(View.VISIBLE);
        // In this layout the area button asks for a modify, and it sends false on the edit stream.
        binding.areaButton.getRoot().setOnClickListener(view -> onModifyAreaRequested(view));

        binding.homeModeTitle.setVisibility(View.VISIBLE);
        binding.homeModeGroup.setVisibility(View.VISIBLE);
        // Home and away modes are read each time this layout is shown, so the radio groups follow
        // the stored values.
        loadHomeMode();

        binding.awayModeTitle.setVisibility(View.VISIBLE);
        binding.awayModeGroup.setVisibility(View.VISIBLE);
        loadAwayMode();
        binding.removeAreaButton.setVisibility(View.VISIBLE);
    }

    @SuppressLint("MissingPermission")
    private void drawAreaCircle() {
        if (googleMap == null) {
            stopMapLoading();
            return;
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.standard_12dp);
        // Moves the camera so the area fits the view, with a 12dp pixel padding at the edges.
        googleMap.moveCamera(MapUtils.cameraUpdateFor(area, padding));

        final LatLng areaLatLng = new LatLng(
            area.getLatitude(),
            area.getLongitude());
        // The radius comes straight from the area; Maps circles take it in meters.
        final CircleOptions areaOptions = new CircleOptions()
            .center(areaLatLng)
            .radius(area.getRadius())
            .fillColor(ColorResolver.getColor(R.color.light_transparent))
            .strokeColor(ColorResolver.getColor(R.color.light))
            .strokeWidth(8);
        googleMap.addCircle(areaOptions);

        binding.mapPreview.mapPlaceholder.setVisibility(View.GONE);

        stopMapLoading();
    }

    /**
     * Used when loading fails or after a removal. It hides the switch, map and mode groups and
     * turns the area button into a first-time set action.
     */
    private void showAreaSetup() {
        binding.geofencingDescription.setVisibility(View.GONE);
        binding.geofencingSwitch.setVisibility(View.GONE);
        binding.areaSection.setVisibility(View.VISIBLE);
        binding.mapSection.setVisibility(View.GONE);
        binding.areaButton.addIcon.setVisibility(View.VISIBLE);
        binding.areaButton.label.setText(R.string.SetAreaForThisZone);
        binding.areaButton.label.setTextColor(ColorResolver.getColor(R.color.light));
        binding.areaButton.icon.setColorFilter(ColorResolver.getColor(R.color.light));
        binding.areaButton.getRoot().setVisibility(View.VISIBLE);
        // In this layout the area button sends true on the edit stream.
        binding.areaButton.getRoot().setOnClickListener(view -> onEditAreaRequested(view));

        binding.homeModeTitle.setVisibility(View.GONE);
        binding.homeModeGroup.setVisibility(View.GONE);

        binding.awayModeTitle.setVisibility(View.GONE);
        binding.awayModeGroup.setVisibility(View.GONE);
        binding.removeAreaButton.setVisibility(View.GONE);
    }

    private void startMapLoading() {
        binding.mapPreview.loadingIndicator.setVisibility(View.VISIBLE);

        // The loading indicator's drawable must be an AnimationDrawable, because the cast here and
        // in stopMapLoading depends on it.
        final AnimationDrawable animationDrawable = (AnimationDrawable) binding.mapPreview.loadingIndicator.getDrawable();
        animationDrawable.setVisible(true, false);
        animationDrawable.start();
    }

    private void stopMapLoading() {
        binding.mapPreview.loadingIndicator.setVisibility(View.GONE);

        final AnimationDrawable animationDrawable = (AnimationDrawable) binding.mapPreview.loadingIndicator.getDrawable();
        animationDrawable.stop();
        animationDrawable.setVisible(false, false);
    }

    private void onGeofencingSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        saveGeofencingEnabled(isChecked);
    }

    /**
     * The dialog is kept in a field so the confirm and cancel actions, and onPause, can dismiss
     * it.
     */
    private void confirmRemoveArea(View v) {
        removeDialog = new AlertDialogBuilder(getActivity())
            .setTitle(getString(R.string.AreYouSureYouWantToRemoveArea))
            .setMessage(getString(R.string.TheAreaWillBeRemovedForAllCamerasInTheZone))
            .setPositiveButton(getString(R.string.RemoveCam))
            .setPositiveAction(() -> onRemoveConfirmed())
            .setNegativeButton(getString(R.string.Cancel))
            .setNegativeAction(() -> onRemoveCancelled())
            .build();
        removeDialog.show();
    }

    /**
     * Any error from loading the area or the enabled flag leads to the area setup layout through
     * onLoadError.
     */
    private void loadZoneArea() {
        binding.mapSection.setVisibility(View.GONE);
        subscriptions.add(repository.getGeofenceArea(zoneId)
            .flatMap(area -> fetchCameraForArea(area))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                enabled -> applyGeofenceState(enabled),
                error -> onLoadError(error)
            )
        );
    }

    private void onCloseClicked(View v) {
        getActivity().finish();
    }

    /**
     * Called with a radio button's view id; for example, tapping radio_away_silent looks up Silent
     * and saves it as the away mode for cameraId.
     */
    public void onAwayModeSelected(int viewId) {
        saveAwayMode(awayModes.get(viewId));
    }

    public void onHomeModeSelected(int viewId) {
        saveHomeMode(homeModes.get(viewId));
    }

    /**
     * The location layer needs location permission, which is assumed to be granted already.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Drawing waits until the map has finished loading, so the camera move and the circle are
        // applied to a map that is fully shown.
        this.googleMap.setOnMapLoadedCallback(() ->
            drawAreaCircle());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids come from the bundle filled by newInstance; a fragment created without it has no
        // arguments to read here.
        this.zoneId = getArguments().getLong("ZONE_ID");
        this.cameraId = getArguments().getLong("CAMERA_ID");

        M2Application application = M2Application.getInstance();
        this.repository = application.getGeofenceManager();
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        Bundle savedInstanceState
    ) {
        binding = DataBindingUtil
            .inflate(inflater,
                R.layout.fragment_geofencing_settings,
                container,
                false
            );
        // The binding is kept for the fragment's lifetime, because every layout method works
        // through it.
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps an open confirm dialog from outliving the paused screen.
        if (removeDialog != null) {
            removeDialog.dismiss();
        }

        // With googleMap null, the next showGeofencingEnabled always places a new map fragment,
        // and drawAreaCircle returns early until onMapReady supplies a map again.
        googleMap = null;
        // Stops pending loads and saves, so none of their callbacks touch the views while paused.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are bound again on each resume; each setter replaces the previous listener, so
        // they do not pile up.
        bindCloseButton();
        bindSwitchListener();
        for (int i = 0; i < homeModes.size(); i++) {
            // keyAt(i) gives the i-th radio view id in key order, and each listener passes its own
            // view id on to the matching map lookup.
            binding.getRoot().findViewById(homeModes.keyAt(i)).setOnClickListener(v -> onHomeModeSelected(v.getId()));
            binding.getRoot().findViewById(awayModes.keyAt(i)).setOnClickListener(v -> onAwayModeSelected(v.getId()));
        }
        // Loads again on every resume, so the layout shows the repository's current state after
        // returning from editing the area.
        loadZoneArea();
        bindRemoveButton();
    }

    public Flowable<Boolean> observeEditRequests() {
        // LATEST keeps only the newest request when the subscriber falls behind.
        return areaEditSubject.toFlowable(BackpressureStrategy.LATEST);
    }
}
