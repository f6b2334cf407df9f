/*
 * Android screen that shows and edits the settings of one camera, found by the camera and zone ids
 * in its launch intent. onResume loads the camera from the repository and finishes when it is
 * absent. It then registers for bus events and opens Rx subscriptions for wifi, mobile, SIM,
 * capabilities, firmware and geofencing state; each one stores its value in a field and redraws
 * one section of the data-bound layout, and onPause undoes all of this. Connection and camera
 * events switch between the online, offline, no-internet, server-error and firmware-update
 * layouts, and cameraOffline and advancedVisibility carry state between those redraws. Edits to
 * the name, the public/private switch and geofencing notifications go to services and are reverted
 * or reloaded on failure, while removal runs through a dialog, an optional unlock and
 * CameraRemover callbacks.
 */
package com.norlenex.nubo.feature.camerasettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;
import com.norlenex.nubo.feature.arm_mode.SwitchArmModeActivity;
import com.norlenex.nubo.feature.camerasettings.advanced.AdvancedCameraInfoActivity;
import com.norlenex.nubo.feature.camerasettings.advanced.AdvancedVideoSettingsActivity;
import com.norlenex.nubo.feature.camerasettings.advanced.VideoSettingDetailsActivity;
import com.norlenex.nubo.feature.camerawifi.WifiListActivity;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;
import com.norlenex.nubo.feature.detections.CameraDetectionsActivity;
import com.norlenex.nubo.feature.detections.SmartDetectionsActivity;
import com.norlenex.nubo.feature.firmware.settings.FirmwareSettingsActivity;
import com.norlenex.nubo.feature.geofencing.ui.GeofencingActivity;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.microphone.MicrophoneActivity;
import com.norlenex.nubo.feature.setup.SetupActivity;
import com.norlenex.nubo.feature.setup.doorbell.DoorbellWizardActivity;
import com.norlenex.nubo.feature.zonesettings.ZoneSettingsActivity;
import com.norlenex.nubo.receivers.NetworkChangeReceiver;

import app.core.shared.bindings.CameraSettingsBinding;
import app.events.VideoTypes.VideoCapabilities;
import app.core.shared.data.capabilities.CapabilitySettings;
import app.events.model.CameraUpdateEvent;
import app.events.model.EventTarget;
import modules.app.core.events.connection.ConnectionState;
import app.camera.events.FirmwareEvent;
import app.events.model.bus.EventBus;
import app.camera.geofence.area.GeofenceArea;
import app.camera.manager.api.CameraController;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.camera.manager.api.CameraSettings;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.camera.manager.geofence.GeofenceManager;
import app.core.shared.data.managers.device.LockManager;
import app.core.shared.data.managers.device.SimCardManager;
import app.events.Camera;
import app.events.CameraSubscription;
import app.core.shared.data.model.MicrophoneStatus;
import app.events.MobileStatus;
import app.camera.model.firmware.FirmwareVersion;
import app.events.CapabilityTypes.CapabilityTypesGeneralCapabilities;
import app.data.model.rights.UserRightsConfiguration;
import app.main.core.camera.events.sim.SimCard;
import app.core.shared.data.model.sim.SimDataUsage;
import app.camera.model.status.CameraStatus;
import app.main.core.camera.events.state.MobileStatusState;
import app.main.core.camera.events.state.WifiConnectionState;
import app.events.SubscriptionTypes.SubscriptionCapabilities;
import app.api.camera.CameraService;
import app.log.Logger;
import app.camera.remove.CameraRemover;
import app.core.shared.ui.auth.FingerprintCallback;
import app.mobile.core.ui.zone.settings.ZoneSettingsAction;
import app.camera.dialogs.RemoveCameraDialog;
import app.camera.settings.CameraSettingsPresenter;
import app.mobile.core.ui.settings.video.SettingOptions;
import app.mobile.client.ui.camera.view.CameraSettingsView;
import shared.mobile.app.ui.widget.button.ButtonView;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import shared.mobile.app.ui.common.dialog.LoadingDialogBuilder;
import app.device.ColorResolver;
import app.device.FormValidator;
import app.device.KeyboardUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the toolbar back arrow, as the CameraSettingsView attached to
 * the presenter between onResume and onPause, and as the CameraRemover listener that receives
 * removal results.
 */
public class CameraSettingsActivity extends BaseTrackedActionBarActivity
        implements View.OnClickListener, CameraSettingsView,
        CameraRemover.Listener {

	private static final String TAG = "CameraSettingsActivity";


	/**
	 * Result code that, together with REQUEST_CODE_ZONE, sets zoneChanged in onActivityResult; it
	 * is not the same value as Activity.RESULT_OK.
	 */
	private static final int RESULT_OK_SETTINGS = 2;
	private static final int REQUEST_CODE_UNLOCK = 1;
	private static final int REQUEST_CODE_GEOFENCING = 13;
	private static final int REQUEST_CODE_DELETE = 14;
	private static final int REQUEST_CODE_WIFI = 700;
	/**
	 * Request code for zone settings, checked in onActivityResult to detect a zone change.
	 */
	private static final int REQUEST_CODE_ZONE = 800;

	/**
	 * Mask bit meaning no geofence area. Only onGeofencingError sets it, because loadGeofencing
	 * builds its mask from bits 1 and 2 alone.
	 */
	private static final int FLAG_NO_AREA = 4;
	/**
	 * Data-binding object for activity_camera_settings, created in onCreate; most view access goes
	 * through it.
	 */
	private CameraSettingsBinding binding;
	/**
	 * Subscriptions for the resumed period, filled by onResume and its helpers and cleared in
	 * onPause. clear, unlike dispose, keeps the composite usable, so the next onResume can add to
	 * it again.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Notifications toggles: kept past onPause, so a toggle made just before leaving is stored, and
	 * disposed at destroy.
	 */
	private final CompositeDisposable toggles = new CompositeDisposable();

	private CameraController firmwareFlowManager;
	private FirmwareUpgradeManager firmwareUpgradeManager;
	private CameraSettingsPresenter presenter;
	private GeofenceManager geofencingManager;
	private LockManager lockManager;
	private CameraStatusManager statusManager;
	private SimCardManager simRepository;

	private CameraService cameraRepository;
	/**
	 * Zone title last drawn by showZone; handed to HomeActivity when back is pressed after a zone
	 * change.
	 */
	private String zoneName;
	/**
	 * Read from the intent extras in onCreate and -1 when an extra is missing; zoneId is later
	 * replaced by onZoneChanged and showZone.
	 */
	private long cameraId, zoneId;
	/**
	 * Looked up once in onCreate; only its plan name is used, as a prefix in
	 * showSubscriptionRights.
	 */
	private CameraSubscription subscription;

	private static final int DEFAULT_ID = 0;
	/**
	 * Set just before code flips the switch back, so onCameraSwitchChanged swallows that one event
	 * instead of sending another arm-mode request.
	 */
	private final AtomicBoolean ignoreSwitchEvent = new AtomicBoolean();
	/**
	 * True while the offline or firmware-update layout is shown; onDetectionsChanged reads it to
	 * keep the detection buttons hidden.
	 */
	private AtomicBoolean cameraOffline = new AtomicBoolean();

	/**
	 * Message dialog for removal errors, replaced each time showMessageDialog runs.
	 */
	private Dialog deleteDialog;
	/**
	 * Spinner shown while the server removal runs; onError, onNetworkError or onStop closes it.
	 */
	private Dialog deletingDialog;




	private Context context;
	/**
	 * Loaded again on every onResume. Many methods dereference it without a check, and onResume
	 * finishes the activity when it is null.
	 */
	private Camera cameraInfo;
	/**
	 * Latest wifi state from observeWifiStatus. It is null until the first value arrives and is
	 * kept across a pause, so a later resume redraws the old value at once.
	 */
	private WifiStatus wifiStatus;
	/**
	 * Reset to Unknown on each onResume and then replaced by values from observeMobileStatus.
	 */
	private MobileStatus mobileStatus;
	/**
	 * Latest SIM from observeSimCard; its status string decides whether the mobile button opens
	 * setup and at which step.
	 */
	private SimCard simCard;
	private SimDataUsage simDataUsage;

	/**
	 * Removal helper built with this activity for both arguments; the activity also implements its
	 * listener, so results come back to onSuccess, onError and onNetworkError.
	 */
	private CameraRemover deleteManager;
	/**
	 * Assigned each time the remove dialog is shown; the error, offline and camera-gone paths
	 * dismiss it.
	 */
	private RemoveCameraDialog removeCameraDialog;


	/**
	 * Wifi button visibility taken from the last general capabilities.
	 */
	private int  wifiVisibility = View.GONE;
	/**
	 * Set when zone settings return RESULT_OK_SETTINGS; it makes back open HomeActivity instead of
	 * only finishing.
	 */
	private boolean zoneChanged;
	/**
	 * Starts as GONE, so the online layout hides the advanced section until the general
	 * capabilities have loaded.
	 */
	private int advancedVisibility = View.GONE;
	/**
	 * Bitmask of enabled detection types set by onDetectionsChanged. Bits 1, 2, 4 and 8 feed the
	 * detections label and 16 and 32 the smart detections label, and the whole mask goes to both
	 * detection screens.
	 */
	private int enabledDetections;

	/**
	 * Builds the launch intent; its extra keys must match the ones read in onCreate.
	 */
	public static Intent createIntent(Context context, long cameraId, long zoneId) {
		Intent intent = new Intent(context, CameraSettingsActivity.class);
		intent.putExtra("CAMERA_ID", cameraId);
		intent.putExtra("ZONE_ID", zoneId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_camera_settings);
		context = this;
		// A missing extra gives -1. Nothing is checked here, but onResume finishes when no camera
		// matches the id.
		cameraId = getIntent().getLongExtra("CAMERA_ID", -1);
		zoneId = getIntent().getLongExtra("ZONE_ID", -1);
		// The presenter is built for this camera, but the view is attached only in onResume.
		presenter = new CameraSettingsPresenter(M2Application.getManagerProvider(), cameraId);

		subscription = M2Application.getSubscriptionRepository().getSubscription(cameraId);
		cameraRepository = M2Application.getApiProvider().getCameraService();
		firmwareUpgradeManager = M2Application.getManagerProvider().getFirmwareUpgradeManager();
		firmwareFlowManager = M2Application.getManagerProvider().getCameraController();
		geofencingManager = M2Application.getManagerProvider().getGeofenceManager();
		deleteManager = new CameraRemover(this, this);
		lockManager = M2Application.getManagerProvider().getLockManager();
		statusManager = M2Application.getManagerProvider().getStatusManager();
		simRepository = M2Application.getManagerProvider().getSimCardManager();
	}

	/**
	 * After a zone change, back starts HomeActivity with the camera's zone and the title from
	 * showZone and does not call finish. Otherwise the activity just finishes. Both paths use the
	 * slide-right transition.
	 */
	@Override
	public void onBackPressed() {
		if (zoneChanged)
			startActivity(  HomeActivity.createIntent(this, 2, cameraInfo.getZoneId(), zoneName));
		else finish();
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered first so that camera and connection events reach the screen while it is
		// resumed; onPause unregisters it.
		EventBus.BUS.register(this);

		// Fetched fresh on each resume, so changes made on screens opened from here show up on
		// return.
		cameraInfo = M2Application.getCameraRepository().getCamera(cameraId);

		if (cameraInfo == null) {
			finish();
			return;
		}

		// The cached SIM lets the SIM flag be set before observeSimCard reports.
		final SimCard latestSimCard = statusManager.getCachedSimCard(cameraId);
		if (latestSimCard != null && latestSimCard.isActive()) {
			binding.setSimActive(true);
		}

		// General capabilities decide the advanced section, the wifi button and arm mode support.
		// A failure is only logged and leaves those views as they were.
		disposables.add(M2Application.getCapabilitiesRepository().getGeneralCapabilities(cameraInfo)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::updateGeneralCapabilities, throwable -> {
					Logger.error(TAG, "getGeneralCapabilities()::Failed: " + throwable.getMessage());
				}));


		binding.setCellular(cameraInfo.isCellular());
		disposables.add(statusManager.observeWifiStatus(cameraId)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onWifiStatus));
		// Draws any wifi value kept from an earlier resume before the stream delivers a new one.
		updateWifiUi();

		disposables.add(statusManager.observeMobileStatus(cameraId)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onMobileStatus));
		// The reset comes after subscribing, but the stream delivers through
		// observeOn(mainThread), so its values land later. As a result updateMobileUi below takes
		// the Unknown branch and falls back to the cached mobile status.
		mobileStatus =  new MobileStatus(MobileStatusState.Unknown);
		updateMobileUi();

		// The same check as above, plus an ICCID, which is needed to load the SIM's data usage.
		if (latestSimCard != null && latestSimCard.getIccid() != null && latestSimCard.isActive()) {
			binding.setSimActive(true);
			loadSimData(latestSimCard.getIccid());
		}

		disposables.add(statusManager.observeSimCard(cameraId)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSimCard));


		// Views are wired on each resume, after the status fields are set.
		initViews();

		// A value of 3 shows the server error, and any other value outside 1 and 2 leaves the
		// layouts alone. In states 1 and 2 showOnline already runs updateAll, so updateAll runs a
		// second time below.
		final int status = M2Application.getConnectionMonitor().getConnectionState();
		switch (status) {
			// States 1 and 2 both show the online layout.
			case 1:
			case 2:
				showOnline();
				break;
			case 3:
				showServerError();
				break;
		}
		updateAll();

		// Attached once the views are wired and detached in onPause.
		presenter.attachView(this);
		// Paired with cancelJobs in onPause.
		firmwareUpgradeManager.observeJobs(cameraId);
		// Firmware events reach onFirmwareFlow on the main thread; errors are only logged.
		disposables.add(firmwareUpgradeManager.observeUpdates(cameraId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						this::onFirmwareFlow,
						throwable -> Logger.error(TAG, "getFirmwareUpgradeFlowable()::Failed: " + throwable.getMessage())));

		// Geofencing loads last, for the zoneId from the intent or from a later zone change.
		loadGeofencing();
	}

	/**
	 * Undoes onResume: the bus, the presenter, the firmware jobs and every resumed subscription.
	 * Geofencing toggle requests held in toggles keep running.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EventBus.BUS.unregister(this);
		presenter.detachView();

		firmwareUpgradeManager.cancelJobs(cameraId);
		disposables.clear();
	}

	/**
	 * Dismisses any open removal dialog so none stays attached to a stopped window.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (removeCameraDialog != null && removeCameraDialog.isShowing()) removeCameraDialog.dismiss();
		if (deletingDialog != null && deletingDialog.isShowing()) deletingDialog.dismiss();
		if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
	}

	/**
	 * Final disposal of toggles; after this, anything added to the composite is disposed right
	 * away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		toggles.dispose();
	}

	/**
	 * Confirmation dialog whose confirm action continues in requestDelete.
	 */
	public void showRemoveCameraDialog() {
		removeCameraDialog = new RemoveCameraDialog(this, cameraInfo);
		removeCameraDialog.setListener(this::requestDelete);
		removeCameraDialog.show();
	}

	/**
	 * Removal needs the app to be unlocked. If it already is, the spinner and the server call
	 * start at once; otherwise the lock manager asks for a fingerprint and continues through
	 * confirmDelete on success.
	 */
	private void requestDelete() {
		if (M2Application.getLockSettings().isUnlocked()) {
			showDeletingDialog();
		} else {
			lockManager.requestUnlock(this, new FingerprintCallback() {
				@Override
				public void onUnlocked() {
					super.onUnlocked();
					confirmDelete(CameraSettingsActivity.this);
				}
			});
		}
	}

	/**
	 * Static entry point used from the anonymous unlock callback; it only forwards to the
	 * instance.
	 */
	public static void confirmDelete(CameraSettingsActivity activity) {
		activity.showDeletingDialog();
	}

	/**
	 * The spinner shows before the server call starts. The result comes back through onSuccess,
	 * onError or onNetworkError of the CameraRemover listener.
	 */
	private void showDeletingDialog() {
		deletingDialog = new LoadingDialogBuilder(this)
				.showSpinner()
				.setMessage(getString(R.string.DeletingCamera))
				.build();
		deletingDialog.show();
		deleteManager.removeCameraFromServer(cameraInfo.getId(), null, true);
	}

	/**
	 * The server removal failed: the spinner closes and the error's title and description are
	 * shown.
	 */
	@Override
	public void onError(MobileSdkError error) {
		if (deletingDialog != null && deletingDialog.isShowing())
			deletingDialog.dismiss();
		showMessageDialog(error.getTitle(), error.getDescription());
	}

	/**
	 * Any message dialog that is already showing is closed first, so only one is open at a time.
	 */
	private void showMessageDialog(String title, String mess) {
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}

		deleteDialog = new AlertDialogBuilder(this)
				.setTitle(title)
				.setMessage(mess)
				.setPositiveAction(this::dismissDeleteDialog)
				.setPositiveButton(getString(R.string.GotIt))
				.setCancelable(true)
				.build();
		deleteDialog.show();
	}

	private void dismissDeleteDialog() {
		deleteDialog.dismiss();
	}

	/**
	 * The server removal succeeded, so the camera is removed locally and the screen closes. onStop
	 * dismisses the spinner as the activity goes away.
	 */
	@Override
	public void onSuccess() {
		deleteManager.removeCamera(M2Application.getManagers(), cameraId);
		finish();
	}

	/**
	 * Runs on every onResume, so each call resets the listeners and sets the smart detections
	 * button back to disabled.
	 */
	private void initViews() {
		initToolbar();
		initNameField();
		bindTouchListener();
		applyUserRights();
		// Labels the button inside the error layout; the next line makes that button recheck the
		// connection.
		new ButtonView((ViewGroup) binding.errorLayout.getRoot()).setLabel(getString(R.string.Refresh));
		binding.getRoot().findViewById(R.id.purple_button).setOnClickListener(v -> NetworkChangeReceiver.checkConnection());

		binding.microphoneButton.setOnClickListener(this::onMicrophoneClick);
		binding.doorbellButton.setOnClickListener(this::onDoorbellClick);
		binding.removeCameraButton.setOnClickListener(this::onRemoveCameraClick);
		// This runs after applyUserRights, so the smart detections button always starts
		// disabled. Only updateSmartDetections enables it.
		binding.smartDetectionsButton.setEnabled(false);
	}

	/**
	 * Only limited users are restricted; with full access the enabled states from the layout stay.
	 * Without the edit right the listed controls are disabled, and without the removal right
	 * Remove is hidden.
	 */
	private void applyUserRights() {
		if (!M2Application.getUserSession().hasFullAccess()) {
			UserRightsConfiguration rights = M2Application.getRightsProvider().getRights();
			final boolean canEdit = rights.canEditSettings();
			final boolean canRemove = rights.canRemoveCamera();
			binding.wifiButton.setEnabled(canEdit);
			binding.mobileButton.setEnabled(canEdit);
			binding.smartDetectionsButton.setEnabled(canEdit);
			binding.cameraNameInput.setEnabled(canEdit);
			binding.firmwareButton.setEnabled(canEdit);

			binding.subscriptionButton.setEnabled(canEdit);
			binding.removeCameraButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Remove is offered with full access or the removal right, as applyUserRights leaves it.
	 */
	private int removalVisibility() {
		return M2Application.getUserSession().hasFullAccess()
				|| M2Application.getRightsProvider().getRights().canRemoveCamera() ? View.VISIBLE : View.GONE;
	}

	/**
	 * Opens the detail screen with every resolution the camera offers. Like the framerate and
	 * recording handlers, it asks for a list rather than a seek bar.
	 */
	private void onResolutionClick(final VideoCapabilities capabilities,
			final String selectedResolution, View view) {
		openVideoSettings(6, capabilities.getResolutions(), selectedResolution, false);
	}

	/**
	 * Bandwidth is the only setting opened with a seek bar, and its options come from
	 * SettingOptions instead of from the camera.
	 */
	private void onBandwidthClick(final String bandwidth, View view) {
		openVideoSettings(8, SettingOptions.getBandwidthOptions(), bandwidth, true);
	}

	private void onFpsClick(final List availableFps, final String selectedFramerate, View view) {
		openVideoSettings(7, availableFps, selectedFramerate, false);
	}

	/**
	 * The current choice is taken from cameraInfo by enum name, matching the names built in
	 * populateRecordingOptions.
	 */
	private void onRecordingClick(final List availableRecordingOptions, View view) {
		openVideoSettings(5, availableRecordingOptions,
				cameraInfo.getRecordingOption().name(), false);
	}

	/**
	 * Events for other cameras are dropped. Complete redraws everything, while Snapshot and
	 * Firmware redraw only their own part.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCameraUpdate(final CameraUpdateEvent cameraUpdateEvent) {
		if (cameraUpdateEvent == null) {
			return;
		}
		final long latestCameraId = cameraUpdateEvent.getCameraId();
		if (latestCameraId != cameraId) {
			return;
		}
		switch (cameraUpdateEvent.getType()) {
			case Snapshot:
				showSnapshot();
				break;
			case Complete:
				updateOnlineState();
				updateAll();
				break;
			case Firmware:
				updateFirmwareStatus();
				break;
			default:
				break;
		}
	}

	/**
	 * When the camera list changes and this camera is no longer in it, an open remove dialog
	 * closes and the screen leaves through onBackPressed, which may go Home after a zone change.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCollectionUpdate(final EventTarget collectionUpdateType) {
		switch (collectionUpdateType) {
			case Camera:
				if (isCameraMissing()) {
					if (removeCameraDialog != null && removeCameraDialog.isShowing())
						removeCameraDialog.dismiss();

					onBackPressed();
				}
				break;
			default:
				break;
		}
	}

	private void onAdvancedVideoClick(View view) {
		startActivity(AdvancedVideoSettingsActivity.createIntent(this, cameraId));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	private void onAdvancedInfoClick(View view) {
		startActivity(AdvancedCameraInfoActivity.createIntent(this, cameraId));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/**
	 * INVISIBLE keeps the content's space in the layout while the error layout covers it;
	 * showOnline reverses both.
	 */
	public void showServerError() {
		binding.contentLayout.setVisibility(View.INVISIBLE);
		binding.errorLayout.errorText.setText(R.string.ServerError);
		binding.errorLayout.getRoot().setVisibility(View.VISIBLE);
		if (removeCameraDialog != null && removeCameraDialog.isShowing())
			removeCameraDialog.dismiss();
	}

	/**
	 * Any touch on the root validates and saves a name being edited. onTouch returns false, so the
	 * touch is not consumed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindTouchListener() {
		binding.getRoot()
				.setOnTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
	}

	/**
	 * Bus version of the connection state; any other state leaves the screen unchanged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInternetConnectionChange(final ConnectionState connection) {
		switch (connection) {
			case Online:
				showOnline();
				break;
			case Offline:
				showNoInternet();
				break;
			case ServerDown:
				showServerError();
				break;
			default:
				break;
		}
	}

	public void showNoInternet() {
		binding.contentLayout.setVisibility(View.INVISIBLE);
		binding.errorLayout.errorText.setText(R.string.NoInternetConnection);
		binding.errorLayout.getRoot().setVisibility(View.VISIBLE);
		if (removeCameraDialog != null && removeCameraDialog.isShowing())
			removeCameraDialog.dismiss();
	}

	/**
	 * Restores the content and redraws it, choosing the online or offline camera layout from
	 * cameraInfo.
	 */
	public void showOnline() {
		binding.errorLayout.getRoot().setVisibility(View.INVISIBLE);
		binding.contentLayout.setVisibility(View.VISIBLE);

		updateOnlineState();
		updateAll();
	}

	/**
	 * Redraws every section from cameraInfo and from fresh requests; each call adds new
	 * subscriptions to disposables.
	 */
	public void updateAll() {
		subscribeCameraMode();
		updateWifiUi();
		updateMobileUi();
		// Settings related
		updateFirmwareStatus();
		showSnapshot();
		loadSubscription();
		subscribeMicrophone();
		// Camera name
		if (binding.cameraNameInput.hasFocus() == false) {
			// Replaced only when the field is not focused, so a refresh does not overwrite a name
			// being typed.
			binding.cameraNameInput.setText(cameraInfo.getName());
		}
		// Capabilities related
		loadCapabilities();
		setupAdvancedVideoButton();
		setupAdvancedInfoButton();
	}

	/**
	 * The back arrow goes through onClick to onBackPressed, and the action bar title is blanked.
	 */
	private void initToolbar() {
		Toolbar toolbar = findViewById(R.id.activity_camera_settings_toolbar);
		toolbar.findViewById(R.id.activity_camera_settings_back_arrow).setOnClickListener(this);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_camera_settings_back_arrow:
				onBackPressed();
				break;
			case R.id.purple_button:
				NetworkChangeReceiver.checkConnection();
				break;
		}
	}

	/**
	 * Unknown shows Loading with no click action and asks for a refresh when the camera is online.
	 * Any known state makes the button open the wifi list. A configuration that reports wifi off
	 * wins over the state, so Connected with wifi disabled still reads Off.
	 */
	private void updateWifiUi() {
		if (wifiStatus == null) {
			return;
		}
		final WifiConnectionState connectionStatus = wifiStatus.getState();
		Logger.debug(TAG, "displayLatestWifiInformation()::Connection status = " + connectionStatus);
		if (connectionStatus == WifiConnectionState.Unknown) {
			setWifiStatusText(getString(R.string.Loading));
			setWifiClickable(false);
			if (cameraInfo.isOnline()) statusManager.refreshWifiStatus(cameraId);
			return;
		} setWifiClickable(true);
		if (wifiStatus.getConfiguration() != null && !wifiStatus.isWifiEnabled()) {
			setWifiStatusText(getString(R.string.Off));
			return;
		}
		switch (connectionStatus) {
			case Connected:
				updateWifiSignal();
				break;
			case Disabled:
				setWifiStatusText( getString(R.string.Off));
				break;
			case Disconnected:
				setWifiStatusText( getString(R.string.NotConnected));
				break;
			default:
				setWifiStatusText( getString(R.string.UnknownStatus));
				break;
		}
	}

	/**
	 * Grey text with the arrow hidden, used for Loading and for every wifi state that is not
	 * connected.
	 */
	private void setWifiStatusText(String text) {
		binding.wifiButton.setValue(text , ColorResolver.getColor(R.color.cool_gray));
		binding.wifiButton.setClickableStyle(true);
		binding.wifiButton.setArrowVisible(false);
	}

	/**
	 * Null removes the listener, so a tap does nothing while the status is unknown.
	 */
	private void setWifiClickable(boolean clickable) {
		binding.wifiButton.setOnClickListener(clickable ? this::onWifiClick : null);
	}

	/**
	 * High maps to three bars and Medium to two, and any other strength shows one. The SSID is
	 * shown next to the icon.
	 */
	private void updateWifiSignal() {
		final int wifiStrength;
		switch (wifiStatus.getSignalStrength()) {
			case High:
				wifiStrength = R.drawable.wifi_set_and_3;
				break;
			case Medium:
				wifiStrength = R.drawable.wifi_set_and_2;
				break;
			default:
				wifiStrength = R.drawable.wifi_set_and_1;
				break;
		}
		binding.wifiButton.setValueWithIcon(wifiStatus.getSsid(),
				ColorResolver.getColor(R.color.dark),
				wifiStrength);
		binding.wifiButton.setClickableStyle(true);
	}

	private void onWifiClick(View view) {
		openWifiList();
	}

	/**
	 * Only cellular cameras use the mobile button. Unsupported hides it. Unknown shows Loading,
	 * requests a refresh when online and then draws the cached status. Any other state leaves
	 * clickability to simCard.
	 */
	private void updateMobileUi() {
		if (cameraInfo.isCellular() == false) {
			return;
		}
		if (mobileStatus.getState() == MobileStatusState.Unsupported) {
			binding.mobileButton.setVisibility(View.GONE);
			return;
		}
		if (mobileStatus.getState() == MobileStatusState.Unknown) {
			setMobileClickable(false);
			binding.mobileButton.setValue(getString(R.string.Loading),
					ColorResolver.getColor(R.color.cool_gray));

			if (cameraInfo.isOnline()) statusManager.refreshMobileStatus(cameraId);

			if (cameraInfo.isCellular()) {
				// The cached status is drawn over the Loading text at once.
				MobileStatus latestMobileStatus = statusManager.getCachedMobileStatus(cameraId);
				updateMobileStatus(latestMobileStatus);
			}
			return;
		}
		// Without a SIM record the button stays inert and keeps its previous text until onSimCard
		// calls back here.
		if (simCard == null) {
			setMobileClickable(false);
			if (cameraInfo.isOnline()) statusManager.refreshSimCard(cameraId);
		} else {
			// These two SIM statuses show the state but cannot be tapped. Any other status makes
			// the button open setup, where openSetup picks the step.
			if (simCard.getStatus().equals("Auto")
					|| simCard.getStatus().equals("No SIM Card")) {
				setMobileClickable(false);
				updateMobileStatus(mobileStatus);
			} else {
				setMobileClickable(true);
				updateMobileStatus(mobileStatus);
			}
		}
	}

	/**
	 * Maps the connection state to a label; only Online goes on to the signal icon and operator
	 * name.
	 */
	private void updateMobileStatus(MobileStatus mobileStatus) {
		switch (mobileStatus.getState()) {
			case NoSimCard:
				binding.mobileButton.setValue(getString(R.string.NoSim),
						ColorResolver.getColor(R.color.dark));
				break;
			case Disabled:
				binding.mobileButton.setValue(getString(R.string.Disabled),
						ColorResolver.getColor(R.color.dark));
				break;
			case Disconnected:
				binding.mobileButton.setValue(getString(R.string.NotConnected),
						ColorResolver.getColor(R.color.dark));
				break;
			case Online:
				updateMobileSignal(mobileStatus);
				break;
			case Unknown:
			default:
				binding.mobileButton.setValue(getString(R.string.UnknownStatus),
						ColorResolver.getColor(R.color.cool_gray));
		}
	}

	/**
	 * Picks a 3G or 4G icon for each of three levels. Unknown and any other strength show text
	 * only and return before the operator name is drawn.
	 */
	private void updateMobileSignal(MobileStatus status) {
		final int imageResource;
		switch (status.getSignalStrength()) {
			case Low3G:
				imageResource = R.drawable.set_and_3g_1;
				break;
			case Low4G:
				imageResource = R.drawable.set_and_4g_1;
				break;
			case Medium3G:
				imageResource = R.drawable.set_and_3g_2;
				break;
			case Medium4G:
				imageResource = R.drawable.set_and_4g_2;
				break;
			case High3G:
				imageResource = R.drawable.set_and_3g_3;
				break;
			case High4G:
				imageResource = R.drawable.set_and_4g_3;
				break;
			case Unknown:
				binding.mobileButton.setValue(getString(R.string.UnknownStatus),
						ColorResolver.getColor(R.color.cool_gray));
				return;
			default:
				binding.mobileButton.setValue(getString(R.string.NotConnected),
						ColorResolver.getColor(R.color.cool_gray));
				return;
		}
		binding.mobileButton.setValueWithIcon(status.getOperatorName(),
				ColorResolver.getColor(R.color.dark),
				imageResource);
	}

	/**
	 * Style and listener change together, so an inert button also looks inert.
	 */
	private void setMobileClickable(boolean clickable) {
		binding.mobileButton.setClickableStyle(clickable);
		if (clickable) {
			binding.mobileButton.setOnClickListener(this::onMobileClick);
		} else {
			binding.mobileButton.setOnClickListener(null);
		}
	}

	private void onMobileClick(View view) {
		openSetup();
	}

	/**
	 * Done on the keyboard validates and saves. Returning false lets the editor carry on with its
	 * default action.
	 */
	private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			validateName();
		}
		return false;
	}

	private boolean onTouch(View view, MotionEvent motionEvent) {
		validateName();
		return false;
	}

	/**
	 * Focus is cleared at the start so validateName, which acts only on a focused field, does
	 * nothing until the user taps into it.
	 */
	private void initNameField() {
		binding.cameraNameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		binding.cameraNameInput.clearFocus();
		binding.cameraNameInput.setOnFocusChangeListener(this::onNameFocusChange);
		binding.cameraNameInput.setOnEditorActionListener(this::onEditorAction);
	}

	/**
	 * Each focus change resets the error display. FormValidator then restyles the field as focused
	 * or unfocused, using the same bounds 2 and 32 that validateName passes.
	 */
	private void onNameFocusChange(View view, boolean hasFocus) {
		showNameError();
		FormValidator.updateFieldState(context, hasFocus, FormValidator.FieldType.NAME_FIELD, null,
				binding.cameraNameInput, binding.cameraNameBackground, binding.cameraNameError, null,
				2, 32);
	}

	/**
	 * Sends a Camera holding only the id and name. The name is read before the request, so later
	 * typing does not change what is stored on success.
	 */
	public void saveName() {
		final String latestName = binding.cameraNameInput.getText().toString();
		final long latestCameraId = cameraInfo.getId();
		Camera camera = new Camera();
		camera.setName(latestName);
		camera.setId(latestCameraId);
		disposables.add(cameraRepository.updateCamera(camera)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> saveCameraName(latestCameraId, latestName), this::onNameSaveError));
	}

	/**
	 * The local store and cameraInfo change only after the server accepts the name.
	 */
	private void saveCameraName(final long cameraId, final String newCameraName) throws Exception {
		M2Application.getCameraStore().updateCameraName(cameraId, newCameraName);
		cameraInfo.setName(newCameraName);
		binding.cameraNameInput.setText(newCameraName);
		binding.cameraNameInput.clearFocus();
	}

	/**
	 * A validation failure puts back the stored name. Any other failure keeps the typed text and
	 * shows a server error under it.
	 */
	public void onNameSaveError(Throwable error) {
		if (KeyboardUtils.isValidationError(error)) {
			showNameError();
			binding.cameraNameInput.setText(cameraInfo.getName());
			binding.cameraNameInput.clearFocus();
		} else {
			showNameErrorMessage(getString(R.string.ServerError));
		}
	}

	/**
	 * Combiner for the zip in loadCapabilities, and its Boolean result is discarded. No observeOn
	 * is applied, so this can run on the thread that delivered the last source. setupResolution
	 * is therefore posted with runOnUiThread.
	 */
	private Boolean combineCapabilities(VideoCapabilities capabilities, CapabilitySettings settings) throws Exception {
		runOnUiThread(() -> setupResolution(capabilities, settings));
		return true;
	}

	/**
	 * Acts only while the field has focus and clears that focus itself, so repeated touches after
	 * one edit save at most once. Clearing focus fires onNameFocusChange before validateField
	 * runs, so the validator's result is what stays on screen.
	 */
	public void validateName() {
		Logger.verbose(TAG, "validateCameraName: ");
		if (binding.cameraNameInput.hasFocus()) {
			showNameError();
			KeyboardUtils.hideKeyboard(CameraSettingsActivity.this);
			binding.cameraNameInput.setSelection(0);
			binding.cameraNameInput.clearFocus();
			if (FormValidator.validateField(context, binding.cameraNameInput, null, binding.cameraNameBackground, binding.cameraNameError, FormValidator.FieldType.NAME_FIELD, false, 2, 32)) {
				final String name = binding.cameraNameInput.getText()
						.toString();
				// The general field check can pass while the name still holds characters that
				// isValidName rejects. That case shows its own message and sends nothing.
				if (FormValidator.isValidName(name)) {
					saveName();
				} else {
					// Special characters.
					showNameErrorMessage(getString(R.string.CameraNameSpecialCharactersError));
				}
			}
		}
	}

	/**
	 * Resets the field to its neutral look: a grey background and a hidden message preloaded with
	 * the generic name error.
	 */
	public void showNameError() {
		binding.cameraNameBackground.setBackgroundResource(R.color.light_gray);
		binding.cameraNameError.setVisibility(View.INVISIBLE);
		binding.cameraNameError.setText(getString(R.string.CameraNameError));
	}

	/**
	 * Red background with the given message visible.
	 */
	public void showNameErrorMessage(String errorMsg) {
		binding.cameraNameBackground.setBackgroundResource(R.color.red);
		binding.cameraNameError.setText(errorMsg);
		binding.cameraNameError.setVisibility(View.VISIBLE);
	}

	private void onMicrophoneClick(View v) {
		openMicrophone();
	}

	/**
	 * The status comes from the camera service on each updateAll. Success shows On or Off; failure
	 * shows Unknown in grey.
	 */
	private void subscribeMicrophone() {
		disposables.add(M2Application.getApiProvider()
				.getCameraService()
				.getMicrophoneStatus(cameraId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onMicrophoneStatus, this::onMicrophoneError));
	}

	private void onMicrophoneError(Throwable throwable) throws Exception {
		Logger.error(TAG, "displayMicState()::Failed: " + throwable.getMessage());
		binding.microphoneButton.setValue(getString(R.string.UnknownStatus),
				ColorResolver.getColor(R.color.cool_gray));
		binding.microphoneButton.setClickableStyle(false);

	}

	private void onMicrophoneStatus(MicrophoneStatus microphoneStatus) throws Exception {
		String status = getString(microphoneStatus.isEnabled() ? R.string.On : R.string.Off);
		binding.microphoneButton.setValue(status, ColorResolver.getColor(R.color.dark));
		binding.microphoneButton.setClickableStyle(true);
	}

	private void openMicrophone() {
		// Passes the flag from cameraInfo, not the status just fetched by subscribeMicrophone.
		startActivity(MicrophoneActivity.createIntent(this, cameraId, cameraInfo.isMicrophoneEnabled()));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	private void onDoorbellClick(View v) {
		openDoorbellSetup();
	}

	/**
	 * Cellular cameras go through a zone settings action started with true; other cameras go to
	 * the doorbell wizard with the zone and camera ids.
	 */
	private void openDoorbellSetup() {
		if (cameraInfo.isCellular()) new ZoneSettingsAction(zoneId, cameraId, true).start(this);
		else startActivity(DoorbellWizardActivity.createIntent(this, zoneId, cameraId));
	}

	private void onSmartDetectionsClick(View v) {
		openSmartDetections();
	}

	private void onDetectionsClick(View v) {
		openDetections();
	}

	private void openDetections() {
		// Both detection screens receive the current enabledDetections mask.
		startActivity(CameraDetectionsActivity.createIntent(this, cameraId, enabledDetections));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	private void openSmartDetections() {
		startActivity(SmartDetectionsActivity.createIntent(this, cameraId, enabledDetections));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	private void onRemoveCameraClick(View view) {
		showRemoveCameraDialog();
	}

	/**
	 * The arm mode, previous mode and recording option come from this request and updateCameraMode
	 * copies them into cameraInfo; errors are only logged.
	 */
	private void subscribeCameraMode() {
		disposables.add(cameraRepository.getCameraMode(cameraInfo.getId())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::updateCameraMode, throwable -> {
					Logger.exception(TAG, "getCameraMode", throwable);
				}));
	}

	/**
	 * Copies first, so the switch, the arm mode label and the recording button below all read the
	 * new values from cameraInfo. The switch is checked for any mode except Private, and its
	 * listener is attached after that state is set.
	 */
	private void updateCameraMode(Camera camera) {
		cameraInfo.setArmMode(camera.getArmMode());
		cameraInfo.setPreviousArmMode(camera.getPreviousArmMode());
		cameraInfo.setRecordingOption(camera.getRecordingOption());
		binding.cameraSwitch.setSwitchChecked(isCameraPublic(camera));
		binding.cameraSwitch.setSwitchListener(this::onCameraSwitchChanged);
		binding.armModeButton.setOnClickListener(this::onArmModeClick);
		updateCameraSwitch(isCameraPublic(camera));
		populateRecordingOptions();
	}

	/**
	 * wifiSupported holds isWifiSupported() and drives the wifi button. The advanced section needs
	 * wifi or cellular support and an online camera, except that a cellular camera always shows
	 * it. The result is kept in advancedVisibility so showOnlineLayout can reapply it.
	 */
	private void updateGeneralCapabilities(CapabilityTypesGeneralCapabilities generalCapabilities) {
		final boolean wifiSupported = generalCapabilities.isWifiSupported();
		final boolean settingsAvailable = wifiSupported || cameraInfo.isCellular();

		advancedVisibility = (settingsAvailable && cameraInfo.isOnline() ? View.VISIBLE : View.GONE);
		if (cameraInfo.isCellular()) advancedVisibility = View.VISIBLE;

		wifiVisibility = (wifiSupported ? View.VISIBLE : View.GONE);
		binding.advancedSectionHeader.setVisibility(advancedVisibility);
		binding.advancedSection.setVisibility(advancedVisibility);
		binding.wifiButton.setVisibility(wifiVisibility);

		binding.setArmModeSupported(generalCapabilities.isArmModeSupported());
	}

	private boolean isCameraPublic(Camera camera) {
		return camera.getArmMode() != Camera.ArmMode.Private;
	}

	private void onArmModeClick(View view) {
		openArmMode();
	}

	/**
	 * getAndSet clears the flag in the same step, so only the first event after setLatestSwitch is
	 * ignored.
	 */
	private void onCameraSwitchChanged(CompoundButton view, boolean isEnabled) {
		final boolean ignoredSwitchEvent = ignoreSwitchEvent.getAndSet(false);
		if (!ignoredSwitchEvent) {
			setCameraAccess(isEnabled);
		}
	}

	/**
	 * On restores the camera's previous mode, or Custom when none is known; off sets Private. For
	 * example, a null previousArmMode with the switch on sends Custom. Success redraws the arm
	 * mode button, and failure flips the switch back.
	 */
	private void setCameraAccess(boolean isEnabled) {
		final Camera.ArmMode newArmMode = isEnabled ? getCameraMode() : Camera.ArmMode.Private;
		disposables.add(M2Application.getCameraRepository()
				.setArmMode(cameraInfo.getId(), newArmMode)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> refreshCameraSwitch(isEnabled),
						throwable -> onEnableCameraError(isEnabled, throwable)));
	}

	private void refreshCameraSwitch(final boolean isEnabled) throws Exception {
		updateCameraSwitch(isEnabled);
	}

	private void onEnableCameraError(final boolean isEnabled, Throwable throwable) throws Exception {
		Logger.error(TAG, "enableCamera()::Failed: " + throwable.getMessage());
		setLatestSwitch(!isEnabled);
	}

	/**
	 * The flag is set before the check so the listener skips the event this change may cause.
	 */
	private void setLatestSwitch(boolean isEnabled) {
		ignoreSwitchEvent.set(true);
		binding.cameraSwitch.setSwitchChecked(isEnabled);
	}

	/**
	 * A limited user gets an active arm mode button only with both the edit and arm-mode rights
	 * and a public camera. For example, canEdit true with canChangeArmMode false leaves it
	 * disabled and grey. While the camera is Private, the label names the mode that turning the
	 * switch on would restore, and a null mode gives an empty label.
	 */
	private void updateCameraSwitch(boolean isCameraPublic) {
		if (!M2Application.getUserSession().hasFullAccess()) {
			UserRightsConfiguration rights = M2Application.getRightsProvider().getRights();
			// Rights.
			final boolean canEdit = rights.canEditSettings();
			final boolean isAdvancedSettings = rights.canChangeArmMode();
			isCameraPublic = (canEdit && isAdvancedSettings && isCameraPublic);
		}
		binding.armModeButton.setEnabled(isCameraPublic);
		binding.armModeButton.setClickableStyle(isCameraPublic);
		Camera.ArmMode armMode = cameraInfo.getArmMode();
		String armModeText = (armMode != null ? getString(armMode.getTranslatedId()) : "");
		if (armMode == Camera.ArmMode.Private) {
			armModeText = getString(getCameraMode().getTranslatedId());
		}
		final int colorResourceId = (isCameraPublic ? R.color.dark : R.color.cool_gray);
		binding.armModeButton.setValue(armModeText, ColorResolver.getColor(colorResourceId));
	}

	/**
	 * Mode restored when the camera is made public again.
	 */
	private Camera.ArmMode getCameraMode() {
		return cameraInfo.getPreviousArmMode() != null ? cameraInfo.getPreviousArmMode() : Camera.ArmMode.Custom;
	}

	private void openArmMode() {
		startActivity(SwitchArmModeActivity.createIntent(this, cameraId));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/**
	 * Builds the label in a fixed order: bit 2 motion, 4 infrared, 1 sound and 8 doorbell. For
	 * example, mask 5 (bits 1 and 4) gives Infrared, Sound. An empty result shows Disabled in
	 * grey, and the button is made clickable either way.
	 */
	private void updateDetectionsText() {
		String detectionsText = "";

		if ((enabledDetections & 2) == 2) {
			detectionsText += appendDetection(detectionsText, R.string.VideoMotion);
		}
		if ((enabledDetections & 4) == 4) {
			detectionsText += appendDetection(detectionsText, R.string.Infrared);
		}
		if ((enabledDetections & 1) == 1) {
			detectionsText += appendDetection(detectionsText, R.string.Sound);
		}
		if ((enabledDetections & 8) == 8) {
			detectionsText += appendDetection(detectionsText, R.string.VideoDoorbell);
		}

		binding.detectionsButton.setEnabled(true);
		binding.detectionsButton.setClickableStyle(true);
		binding.detectionsButton.setOnClickListener(this::onDetectionsClick);
		if (detectionsText.isEmpty()) {
			binding.detectionsButton.setValue( getString(R.string.Disabled),
					ColorResolver.getColor(R.color.cool_gray));
		} else {
			binding.detectionsButton.setValue( detectionsText,
					ColorResolver.getColor(R.color.dark));
		}
	}

	/**
	 * Returns only the piece to append, with a comma separator when the text already has content.
	 */
	private String appendDetection(String detectionsText, int resourceId) {
		final String separator = (detectionsText.isEmpty() ? "" : ", ");
		return separator + getString(resourceId);
	}

	/**
	 * Does nothing when smart detection is unavailable, so the button keeps the disabled state
	 * from initViews. Bit 16 alone shows Object, 16 with 32 shows Person, and 32 without 16 shows
	 * Disabled. For example, mask 48 gives Person.
	 */
	private void updateSmartDetections(SubscriptionCapabilities subscriptionCapabilities) {
		if (subscriptionCapabilities.isSmartDetectionAvailable()) { // UI should be displayed.
			binding.smartDetectionsButton.setVisibility(View.VISIBLE);
			binding.smartDetectionsButton.setEnabled(true);
			binding.smartDetectionsButton.setClickableStyle(true);
			binding.smartDetectionsButton.setOnClickListener(this::onSmartDetectionsClick);

			if ((enabledDetections & 16) == 16) {
				String label = getString(R.string.Object);
				if ((enabledDetections & 32)
						== 32) {
					label = getString(R.string.Person);
				}
				binding.smartDetectionsButton.setValue( label,
						ColorResolver.getColor(R.color.dark));
			} else {
				binding.smartDetectionsButton.setValue(getString(R.string.Disabled),
						ColorResolver.getColor(R.color.cool_gray));
			}
		}
	}

	/**
	 * Stores the new mask, redraws the detections label and fetches subscription capabilities for
	 * the smart label. While cameraOffline is set, the three detection buttons are hidden.
	 */
	@Override
	public void onDetectionsChanged(int enabledTypes) {
		enabledDetections = enabledTypes;
		updateDetectionsText();
		disposables.add(M2Application.getCapabilitiesRepository()
				.getSubscriptionCapabilities()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::updateSmartDetections));
		binding.comingSoonButton.setClickableStyle(false);
		if (cameraOffline.get()) {
			binding.detectionsButton.setVisibility(View.GONE);
			binding.smartDetectionsButton.setVisibility(View.GONE);
			binding.comingSoonButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stream handlers store the value first because the update methods read the fields.
	 */
	private void onWifiStatus(WifiStatus wifiStatus) throws Exception {
		this.wifiStatus = wifiStatus;
		updateWifiUi();
	}

	private void onMobileStatus(MobileStatus mobileStatus) throws Exception {
		this.mobileStatus = mobileStatus;
		updateMobileUi();
	}

	/**
	 * An active SIM with an ICCID turns on the SIM flag and loads data usage. The mobile button is
	 * redrawn either way, because its clickability depends on simCard.
	 */
	private void onSimCard(SimCard card) throws Exception {
		simCard = card;
		if (simCard.getIccid() != null
				&& simCard.isActive()) {
			binding.setSimActive(true);
			loadSimData(simCard.getIccid());
		}
		updateMobileUi();
	}

	private void loadSimData(String iccId) {
		disposables.add(simRepository.getDataUsage(iccId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showSimDataUsage, Throwable::printStackTrace));
	}

	/**
	 * Shows the used and limit texts and two bars: the remaining share of the billing period and
	 * the used share of the data limit.
	 */
	private void showSimDataUsage(SimDataUsage simCardDataUsage) {
		binding.simDataUsed.setText( simCardDataUsage.getUsedText());
		String available = String.format("/%s", simCardDataUsage.getLimitText());
		binding.simDataLimit.setText(available);

		// For example, a period length of 30 with 12 elapsed gives 18 / 30 × 100 = 60.
		float amountLeft = (float) (simCardDataUsage.getPeriodLength() -  simCardDataUsage.getPeriodElapsed());
		int remainingPercentage  = (int) (amountLeft / simCardDataUsage.getPeriodLength() * 100);
		// The float cast keeps the quotient fractional: 250 used of a 1000 limit gives 25.
		int usedPercentage  = (int) (  (float) simCardDataUsage.getUsed() /  simCardDataUsage.getLimit() * 100);
		binding.simDataUsedMegabytes.setText( String.valueOf(simCardDataUsage.getUsed()));
		binding.simPeriodProgress.setProgress(remainingPercentage );
		binding.simDataProgress.setProgress( usedPercentage);
	}

	/**
	 * The label is the plan name followed by " - 12 days", for example, or just the days when
	 * there is no subscription or the plan name is empty. The days come from the fetched rights
	 * and the plan from the subscription read in onCreate.
	 */
	private void showSubscriptionRights(Camera subscriptionRights) throws Exception {
		final int daysUntilExpired = subscriptionRights.getDaysUntilExpired();
		String text = null;
		if (subscription != null) {
			text = subscription.getPlan().name();
		}
		String daysUntilExpiredText;
		if (TextUtils.isEmpty(text)) {
			daysUntilExpiredText = String.format(Locale.getDefault(), "%d %s", daysUntilExpired, getString(R.string.days));
		} else {
			daysUntilExpiredText = String.format(Locale.getDefault(), "%s - %d %s",
					text,
					daysUntilExpired,
					getString(R.string.days));
		}
		binding.subscriptionButton.setValue(daysUntilExpiredText,
				ColorResolver.getColor(R.color.dark));
	}

	/**
	 * The area itself is not used; what matters is getting past the area lookup, and a failed
	 * lookup ends in onGeofencingError.
	 */
	private SingleSource<Boolean> loadGeofencingArea(GeofenceArea geofenceArea) throws Exception {
		return geofencingManager.isGeofencingEnabled(cameraId);
	}

	/**
	 * A failed toggle loads the stored state again, which sets the switch back.
	 */
	private void onGeofencingToggled(CompoundButton buttonView, boolean isChecked) {
		toggles.add(geofencingManager.setNotificationsEnabled(cameraId, isChecked)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> {}, throwable -> {
					Logger.error(TAG, "setNotificationsEnabled()::Failed: " + throwable.getMessage());
					loadGeofencing();
				}));
	}

	/**
	 * The AtomicInteger carries bits between the chain's steps, because a lambda cannot reassign a
	 * local. Bit 1 records geofencing, and 0b1110 clears only that bit. The step then asks for the
	 * notifications state.
	 */
	private SingleSource<Boolean> combineGeofencingMask(final AtomicInteger geofencingMask, Boolean isGeofencingEnabled) throws Exception {
		int latestGeofencingMask = geofencingMask.get();
		if (isGeofencingEnabled) {
			latestGeofencingMask |= 1;
		} else {
			latestGeofencingMask &= 0b0000000000001110; // _______1110
		}
		geofencingMask.set(latestGeofencingMask);
		return geofencingManager.isNotificationsEnabled(cameraId);
	}

	/**
	 * Adds bit 2 for notifications (0b1101 clears only that bit) and draws the result; the mask
	 * object is not written back. For example, geofencing on with notifications off draws mask 1.
	 */
	private void onGeofencingMaskUpdated(final AtomicInteger geofencingMask, Boolean isAlertGeofencingEnabled) throws Exception {
		int latestGeofencingMask = geofencingMask.get();
		if (isAlertGeofencingEnabled) {
			latestGeofencingMask |= 2;
		} else {
			latestGeofencingMask &= 0b0000000000001101; // _____1101
		}
		updateGeofencingUi(latestGeofencingMask);
	}

	// Mask bits: 1 = geofencing on, 2 = notifications on, 4 = no area available.
	private void updateGeofencingUi(int latestGeofencingMask) {
		// No area shows an empty value and a disabled notifications switch. Otherwise the button
		// reads On or Off, and the switch is live only when geofencing is on; for example, mask 3
		// shows On with the switch checked. The button always opens GeofencingActivity.
		final boolean noArea = (latestGeofencingMask & FLAG_NO_AREA) == FLAG_NO_AREA;
		final boolean geofencingEnabled = (latestGeofencingMask & 1) == 1;
		final boolean notificationsEnabled = (latestGeofencingMask & 2) == 2;
		binding.geofencingButton.setEnabled(true);
		binding.geofencingButton.setClickableStyle(true);
		binding.geofencingButton.setOnClickListener(this::openGeofencing);
		if (noArea) {
			binding.geofencingButton.setValue("",
					ColorResolver.getColor(R.color.dark));// No area set up.
			binding.geofencingNotificationsSwitch.setEnabled(false);
			binding.geofencingNotificationsSwitch.setValue(getString(R.string.NoAreaSet),
					ColorResolver.getColor(R.color.cool_gray));
		} else {
			binding.geofencingButton.setValue(geofencingEnabled ? getString(R.string.On) : getString(R.string.Off),
					ColorResolver.getColor(R.color.dark));
			if (geofencingEnabled) {
				binding.geofencingNotificationsSwitch.setEnabled(true);
				binding.geofencingNotificationsSwitch.showSwitch();
				binding.geofencingNotificationsSwitch.setSwitchChecked(notificationsEnabled);
				// The listener is attached after the checked state is set.
				binding.geofencingNotificationsSwitch.setSwitchListener(this::onGeofencingToggled);
			} else {
				binding.geofencingNotificationsSwitch.setEnabled(false);
				binding.geofencingNotificationsSwitch.setValue(getString(R.string.GeofencingOff),
						ColorResolver.getColor(R.color.cool_gray));
			}
		}
	}

	/**
	 * Started without a result; geofencing is reloaded on the next onResume.
	 */
	private void openGeofencing(View view) {
		startActivity(GeofencingActivity.createIntent(this, zoneId, cameraId));
	}

	/**
	 * Zone settings returning RESULT_OK_SETTINGS mark the zone as changed for onBackPressed. For
	 * request code 2525, RESULT_OK removes the camera on the server without the spinner, and any
	 * other result closes the remove dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ZONE && resultCode == RESULT_OK_SETTINGS) {
			zoneChanged = true;
		} else {
			if (requestCode == 2525) {
				final boolean remove = (resultCode == Activity.RESULT_OK);
				Logger.info(TAG, "onActivityResult()::Unlocked=" + remove);
				if (remove) {
					deleteManager.removeCameraFromServer(cameraId, null, true);
				} else {
					if (removeCameraDialog != null) {
						removeCameraDialog.dismiss();
					}
				}
			}
		}
	}

	/**
	 * A new zone has different geofencing, so it is reloaded. The zone button is redrawn through
	 * runOnUiThread so this works when called from any thread.
	 */
	@Override
	public void onZoneChanged(long zone, String zoneTitle) {
		if (zone != zoneId) {
			zoneId = zone;
			loadGeofencing();
		}
		runOnUiThread(() -> showZone(zone, zoneTitle));
	}

	/**
	 * A fresh mask for each load keeps bits from an earlier load out. The chain fetches the area
	 * for zoneId, then the geofencing flag, then the notifications flag, and only the last step
	 * runs on the main thread.
	 */
	private void loadGeofencing() {
		AtomicInteger geofencingMask = new AtomicInteger(0);
		disposables.add(geofencingManager.getGeofenceArea(zoneId)
				.flatMap(this::loadGeofencingArea)
				.flatMap(enabled -> combineGeofencingMask(geofencingMask, enabled))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(enabled -> onGeofencingMaskUpdated(geofencingMask, enabled),
						this::onGeofencingError));
	}

	/**
	 * Any failure in the chain, including a missing area, is drawn as no area.
	 */
	private void onGeofencingError(Throwable throwable) throws Exception {
		Logger.error(TAG, "refreshGeofencingUi()::Failed: " + throwable.getMessage());
		updateGeofencingUi(FLAG_NO_AREA);
	}

	private boolean isCameraMissing() {
		return !M2Application.getCameraRepository().containsCamera(cameraInfo.getId());
	}

	/**
	 * The click handler captures this zone id, so zone settings open for the zone shown.
	 */
	private void showZone(final long id, final String title) {
		zoneId = id;
		zoneName = title;
		binding.zoneButton.setValue(title, ColorResolver.getColor(R.color.dark));
		binding.zoneButton.setOnClickListener(view -> onZoneClick(id, view));
	}

	private void onZoneClick(final long id, View view) {
		openZoneSettings(id);
	}

	/**
	 * Started for a result so onActivityResult can see a zone change.
	 */
	private void openZoneSettings(long zoneId) {
		startActivityForResult(ZoneSettingsActivity.createIntent(this, zoneId, cameraId), REQUEST_CODE_ZONE);
	}

	private void openFirmwareSettings() {
		startActivity(FirmwareSettingsActivity.createIntent(this, cameraId));
	}

	private void onFirmwareClick(View view) {
		openFirmwareSettings();
	}


	/**
	 * A failure shows Error on the subscription button.
	 */
	private void loadSubscription() {
		disposables.add(M2Application.getCameraRepository()
				.getSubscriptionRights(cameraId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showSubscriptionRights, this::onSubscriptionError));
	}

	private void onSubscriptionError(Throwable error) throws Exception {
		Logger.error(TAG, "getSubscriptionRights()::Failed: " + error.getMessage());
		binding.subscriptionButton.setValue(getString(R.string.Error),
				ColorResolver.getColor(R.color.dark));
	}

	/**
	 * Both sources fall back to empty objects on error, so the zip always reaches
	 * combineCapabilities. The zip is subscribed with no handlers and added to disposables, so
	 * onPause stops it.
	 */
	private void loadCapabilities() {
		disposables.add(
				Single.zip(
						M2Application.getCapabilitiesRepository()
								.getVideoStreamCapabilities(cameraId)
								.onErrorReturnItem(new VideoCapabilities()),
						cameraRepository.getStreamSettings(cameraId)
								.onErrorReturnItem(new CapabilitySettings()),
						this::combineCapabilities)
						.subscribe());
	}

	/**
	 * There are three cases. A firmware update in progress that has an event shows its phase. An
	 * available upgrade shows a clickable Update available and caches the version in the
	 * background if none is stored. Otherwise the stored version is shown, or fetched, cached and
	 * shown when missing. Only the upgrade case sets a click listener.
	 */
	private void updateFirmwareStatus() {
		FirmwareEvent firmwareEvent = cameraInfo.getFirmwareEvent();
		if (cameraInfo.getStatus() == CameraStatus.UpdatingFirmware
				&& firmwareEvent != null) {
			showFirmwareUpdateStatus(firmwareEvent);
		} else {
			final CameraSettings cameraSettings = M2Application.getCameraSettings();
			final String firmwareFromSettings = cameraSettings.getCurrentFirmwareVersion(cameraId);
			if (cameraSettings.canUpgradeFirmware(cameraInfo)) {
				binding.firmwareButton.setOnClickListener(this::onFirmwareClick);
				binding.firmwareButton.setValueWithIcon(getString(R.string.UpdateAvailable),
						ColorResolver.getColor(R.color.light),
						R.drawable.ic_firmware_upgrade_notification);
				binding.firmwareButton.setClickableStyle(true);
				if (TextUtils.isEmpty(firmwareFromSettings)) {
					// This fetch only caches the version and the upgrade label stays, so no hop to
					// the main thread is needed.
					disposables.add(M2Application.getApiProvider()
							.getFirmwareService()
							.getFirmwareVersion(cameraId)
							.subscribeOn(Schedulers.io())
							.subscribe(
									firmware -> saveFirmware(cameraSettings, firmware),
									throwable -> Logger.error(TAG, "getFirmware()::Failed: " + throwable.getMessage())));
				}
			} else if (TextUtils.isEmpty(firmwareFromSettings)) {
				disposables.add(M2Application.getApiProvider()
						.getFirmwareService()
						.getFirmwareVersion(cameraId)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(firmware -> onFirmwareLoaded(cameraSettings, firmware), this::onFirmwareError));
			} else {
				showFirmwareVersion(firmwareFromSettings);
			}
		}
	}

	private void saveFirmware(final CameraSettings cameraSettings, FirmwareVersion firmware) throws Exception {
		cameraSettings.setFirmwareVersion(cameraId, firmware);
	}

	private void updateOnlineState() {
		if (cameraInfo.isOnline()) {
			showOnlineLayout();
		} else {
			showOfflineLayout();
		}
	}

	/**
	 * The version is cached even when empty, and an empty version shows Unknown.
	 */
	private void onFirmwareLoaded(final CameraSettings cameraSettings, FirmwareVersion firmware) throws Exception {
		Logger.verbose(TAG, "getFirmware()::" + firmware);
		cameraSettings.setFirmwareVersion(cameraId, firmware);
		final String firmwareText = firmware.getVersion();
		if (TextUtils.isEmpty(firmwareText)) {
			showUnknownFirmware();
		} else {
			showFirmwareVersion(firmwareText);
		}
	}

	/**
	 * A finished update, or a camera that is already Connected, restores the layout and passes the
	 * event with the camera name to the controller. Any other event shows the update screen.
	 */
	private void onFirmwareFlow(FirmwareEvent firmwareEvent) throws Exception {
		if( firmwareEvent.isFinished() ||  cameraInfo.getStatus().equals(CameraStatus.Connected) ) {
			updateOnlineState();
			firmwareFlowManager.onFirmwareEvent(this, firmwareEvent, cameraInfo.getName());
		} else showFirmwareUpdating(firmwareEvent);
	}

	/**
	 * Hides every section, sets cameraOffline and shows the update panel with its phase. For
	 * example, Uploading at 45 shows the downloading title and 45%. Statuses not listed leave the
	 * title and progress as they were.
	 */
	private void showFirmwareUpdating(FirmwareEvent firmwareUpdateEvent) {
		cameraOffline.set(true);
		binding.cameraSwitch.setVisibility(View.GONE);

		binding.advancedSectionHeader.setVisibility(View.INVISIBLE);

		binding.advancedSection.setVisibility(View.GONE);



		binding.armSectionHeader.setVisibility(View.GONE);

		binding.armSection.setVisibility(View.GONE);


		binding.mobileSectionHeader.setVisibility(View.GONE);

		binding.mobileSection.setVisibility(View.GONE);




		binding.videoSectionHeader.setVisibility(View.GONE);

		binding.videoSection.setVisibility(View.GONE);



		binding.detectionsSectionHeader.setVisibility(View.GONE);

		binding.detectionsSection.setVisibility(View.GONE);



		binding.geofencingSectionHeader.setVisibility(View.GONE);

		binding.geofencingSection.setVisibility(View.GONE);



		binding.subscriptionSectionHeader.setVisibility(View.GONE);

		binding.subscriptionSection.setVisibility(View.GONE);


		binding.firmwareUpdateLayout.setVisibility(View.VISIBLE);



		switch (firmwareUpdateEvent.getStatus()) {
			case Initializing:
			case Uploading:
				binding.firmwareUpdateTitle.setText(R.string.DownloadingFirmware);
				// Locale.US keeps the digits ASCII whatever the device locale is.
				binding.firmwareUpdateProgress.setText( String.format(Locale.US, "%d%%", firmwareUpdateEvent.getProgress()));
				break;
			case Upgrading:
			case Restarting:
			case Ping:
				binding.firmwareUpdateTitle.setText(R.string.InstallingFirmware);
				binding.firmwareUpdateProgress.setText("");
				break;
			default:
				break;
		}

		binding.offlineLayout.setVisibility(View.GONE);


		binding.doorbellButton.setVisibility(View.GONE);

		binding.removeCameraButton.setVisibility(View.GONE);


	}

	/**
	 * Changes only the firmware button label; Ping and other statuses leave it as it was.
	 */
	private void showFirmwareUpdateStatus(FirmwareEvent firmwareEvent) {
		binding.firmwareButton.setClickableStyle(false);
		final String phase;
		switch (firmwareEvent.getStatus()) {
			case Initializing:
			case Uploading:
				phase = String.format("%s",
						getString(R.string.Downloading));
				binding.firmwareButton.setValue(phase,
						ColorResolver.getColor(R.color.cool_gray));
				break;
			case Upgrading:
			case Restarting:
				binding.firmwareButton.setValue( getString(R.string.Installing),
						ColorResolver.getColor(R.color.cool_gray));
				break;
			default:
				break;
		}
	}

	private void onFirmwareError(Throwable error) throws Exception {
		Logger.error(TAG, "getFirmware()::Failed: " + error.getMessage());
		showUnknownFirmware();
	}

	/**
	 * Started for a result with the wifi request code.
	 */
	public void openWifiList() {
		startActivityForResult(WifiListActivity.createIntent(this, cameraInfo), REQUEST_CODE_WIFI);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/**
	 * Only the listed SIM states open setup, at its SIM access point or SIM PIN step. A null or any other
	 * state does nothing.
	 */
	private void openSetup() {
		Intent intent = null;

		if (simCard != null && simCard.getStatus() != null) {
			switch (simCard.getStatus()) {
				case "Ignored":
				case "Unconfirmed":
				case "Confirmed":
					intent = SetupActivity.createIntent(this, SetupActivity.STEP_SIM_APN, cameraId);
					break;
				case "PinRequired":
					intent = SetupActivity.createIntent(this, SetupActivity.STEP_SIM_PIN, cameraId);
					break;
				default:
					break;
			}
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	private void showUnknownFirmware() {
		binding.firmwareButton.setValue(getString(R.string.UnknownStatus), ColorResolver.getColor(R.color.cool_gray));
		binding.firmwareButton.setClickableStyle(false);
	}

	/**
	 * Shows every section. The advanced section uses advancedVisibility, the mobile section
	 * follows the cellular flag set on the binding, and Remove follows removalVisibility.
	 */
	private void showOnlineLayout() {
		cameraOffline.set(false);
		binding.cameraSwitch.setVisibility(View.VISIBLE);

		binding.advancedSectionHeader.setVisibility(advancedVisibility);

		binding.advancedSection.setVisibility(advancedVisibility);



		binding.armSectionHeader.setVisibility(View.VISIBLE);

		binding.armSection.setVisibility(View.VISIBLE);


		binding.setCellular(cameraInfo.isCellular());


		binding.videoSectionHeader.setVisibility(View.VISIBLE);

		binding.videoSection.setVisibility(View.VISIBLE);



		binding.detectionsSectionHeader.setVisibility(View.VISIBLE);

		binding.detectionsSection.setVisibility(View.VISIBLE);



		binding.geofencingSectionHeader.setVisibility(View.VISIBLE);

		binding.geofencingSection.setVisibility(View.VISIBLE);



		binding.subscriptionSectionHeader.setVisibility(View.VISIBLE);

		binding.subscriptionSection.setVisibility(View.VISIBLE);


		binding.firmwareUpdateLayout.setVisibility(View.GONE);

		binding.offlineLayout.setVisibility(View.GONE);


		binding.doorbellButton.setVisibility(View.GONE);

		binding.removeCameraButton.setVisibility(removalVisibility());
	}

	/**
	 * A cellular camera keeps the advanced section while offline. The doorbell button appears only
	 * for doorbell or doorbell-capable cameras, and removal stays available to users allowed it.
	 */
	private void showOfflineLayout() {
		// cameraOffline stays set until showOnlineLayout clears it.
		cameraOffline.set(true);
		binding.cameraSwitch.setVisibility(View.GONE);

		if( cameraInfo.isCellular() ) {
			binding.advancedSectionHeader.setVisibility(View.VISIBLE);
			binding.advancedSection.setVisibility(View.VISIBLE);
		} else {
			binding.advancedSectionHeader.setVisibility(View.GONE);
			binding.advancedSection.setVisibility(View.GONE);
		}


		binding.armSectionHeader.setVisibility(View.GONE);

		binding.armSection.setVisibility(View.GONE);


		binding.mobileSectionHeader.setVisibility(View.GONE);

		binding.mobileSection.setVisibility(View.GONE);




		binding.videoSectionHeader.setVisibility(View.GONE);

		binding.videoSection.setVisibility(View.GONE);



		binding.detectionsSectionHeader.setVisibility(View.GONE);

		binding.detectionsSection.setVisibility(View.GONE);



		binding.geofencingSectionHeader.setVisibility(View.GONE);

		binding.geofencingSection.setVisibility(View.GONE);



		binding.subscriptionSectionHeader.setVisibility(View.GONE);

		binding.subscriptionSection.setVisibility(View.GONE);


		binding.firmwareUpdateLayout.setVisibility(View.GONE);

		binding.offlineLayout.setVisibility(View.VISIBLE);


		// The doorbell button is only ever made visible here; the online and update layouts hide
		// it.
		if( cameraInfo.supportsDoorbell() || cameraInfo.isDoorbell() ) {
			binding.doorbellButton.setVisibility(View.VISIBLE);
		}

		binding.removeCameraButton.setVisibility(removalVisibility());

	}

	/**
	 * A plain version is not clickable; only the upgrade case in updateFirmwareStatus wires a
	 * listener.
	 */
	private void showFirmwareVersion(String version) {
		binding.firmwareButton.setValue(version, ColorResolver.getColor(R.color.dark));
		binding.firmwareButton.setClickableStyle(false);
	}

	/**
	 * Re-run on each updateAll, setting the same state each time.
	 */
	private void setupAdvancedInfoButton() {
		binding.advancedInfoButton.setEnabled(true);
		binding.advancedInfoButton.setArrowVisible(true);
		binding.advancedInfoButton.setOnClickListener(this::onAdvancedInfoClick);
	}

	private void setupAdvancedVideoButton() {
		binding.advancedVideoButton.setVisibility(View.VISIBLE);
		binding.advancedVideoButton.setEnabled(true);
		binding.advancedVideoButton.setArrowVisible(true);
		binding.advancedVideoButton.setOnClickListener(this::onAdvancedVideoClick);
	}

	/**
	 * Shared launcher for the detail screen, taking the setting type code, the option list, the
	 * current option and whether a seek bar is used.
	 */
	private void openVideoSettings(int settingsType, List options, String option, boolean seekBar) {
		startActivity(VideoSettingDetailsActivity.createIntent(this, cameraId, settingsType, options, option, seekBar));
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/**
	 * Bandwidth is shown as the title that SettingOptions maps its value to. The click handlers
	 * capture the values shown now.
	 */
	private void setupStreamSettings(final String fps, final int textColor, final List fpsOptions, final String bandwidth) {
		binding.framerateButton.setEnabled(true);
		binding.framerateButton.setValue(fps, textColor);
		binding.framerateButton.setOnClickListener(view -> onFpsClick(fpsOptions, fps, view));
		String brValue = SettingOptions.getOptionTitles(getApplicationContext(),
						8, SettingOptions.getBandwidthOptions())
				.get(bandwidth);
		binding.bandwidthButton.setEnabled(true);
		binding.bandwidthButton.setValue( brValue, textColor);
		binding.bandwidthButton.setOnClickListener(view -> onBandwidthClick(bandwidth, view));
	}

	private void setupResolutionClick(final VideoCapabilities capabilities, final String selectedResolution) {
		binding.resolutionButton.setEnabled(true);
		binding.resolutionButton.setOnClickListener(view -> onResolutionClick(capabilities, selectedResolution, view));
	}

	private void setupRecordingClick(final List options) {
		binding.recordingButton.setOnClickListener(view -> onRecordingClick(options, view));
	}

	/**
	 * The option list is every CameraOption name in declaration order, and the label uses the
	 * current option's translated string.
	 */
	private void populateRecordingOptions() {
		final int textColor = ColorResolver.getColor(R.color.dark);
		binding.recordingButton.setEnabled(true);
		binding.recordingButton.setValue(getString(cameraInfo.getRecordingOption().getTranslatedId()), textColor);
		final List options = new ArrayList();
		final Camera.CameraOption[] recordingOptions = Camera.CameraOption.values();
		for (Camera.CameraOption option : recordingOptions) {
			options.add(option.name());
		}
		// runOnUiThread runs at once when already on the UI thread and posts otherwise.
		runOnUiThread(() -> setupRecordingClick(options));
	}

	/**
	 * Runs on the UI thread. It reads the active resolution, framerate and bandwidth from the
	 * stream settings. A single resolution disables the button; otherwise the button opens the
	 * picker.
	 */
	private void setupResolution(VideoCapabilities capabilities, CapabilitySettings settings) {
		final int textColor = ColorResolver.getColor(R.color.dark);
		CapabilitySettings.Values streamValues = settings.getStreamValues();
		final String activeResolution = streamValues.getResolution();
		final String selectedFps = Integer.toString(streamValues.getFramerate());
		final String selectedBandwidth = Integer.toString(streamValues.getBandwidth());
		binding.resolutionButton.setValue( activeResolution, textColor);
		if (capabilities.getResolutions().size() == 1) {
			binding.resolutionButton.setEnabled(false);
		} else {
			runOnUiThread(() -> setupResolutionClick(capabilities, activeResolution));
		}
		// The active resolution's framerates become strings, so 15 and 30 become "15" and "30".
		// blockingGet returns at once because the source is an in-memory list.
		final List<String> fpsOptions = Observable.fromIterable(capabilities.getResolution(activeResolution).getFramerates())
				.map(integer -> Integer.toString(integer))
				.toList()
				.blockingGet();
		runOnUiThread(() -> setupStreamSettings(selectedFps, textColor, fpsOptions, selectedBandwidth));
	}

	/**
	 * Decodes the snapshot file path each time; a null path keeps the current image.
	 */
	private void showSnapshot() {
		if (cameraInfo.getSnapshot() != null) binding.snapshotImage.setImageBitmap(BitmapFactory.decodeFile(cameraInfo.getSnapshot()));
	}

	/**
	 * Closes the progress dialog and shows the no-internet message; nothing was removed.
	 */
	@Override
	public void onNetworkError() {
		if (deletingDialog != null && deletingDialog.isShowing())
			deletingDialog.dismiss();
		showNoInternet();
	}
}
