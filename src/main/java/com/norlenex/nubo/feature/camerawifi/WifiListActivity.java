/*
 * Shows and manages a camera's Wi-Fi networks. The screen reads the camera id from its intent,
 * loads the camera, its subscription and its cached Wi-Fi status, and hands network operations to
 * a WifiListPresenter, which reports back through the WifiListView callbacks below. Capability
 * lookups decide whether the on/off switch appears and whether a scan runs, and scan results
 * stream into the adapter until a completed batch arrives. Tapping a listed network checks
 * capabilities, may ask before replacing the current network, then routes by setup state to
 * connect, password or forget dialogs. The presenter is attached in onResume and detached in
 * onPause, which also drops open dialogs and pending capability lookups.
 */
package com.norlenex.nubo.feature.camerawifi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.WifiStatus;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.events.Camera;
import app.events.CameraSubscription;
import app.events.CapabilityTypes.WifiCapabilities;
import app.main.core.camera.events.state.WifiConnectionState;
import app.camera.manager.CameraContract.CameraCapabilitySource;
import app.main.core.camera.manager.contract.CameraStatusManager;
import shared.mobile.app.databinding.WifiListBinding;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;
import shared.mobile.app.ui.common.dialog.LoadingDialogBuilder;
import shared.mobile.app.ui.common.widget.refresh.PullRefreshView;
import app.wifi.adapter.WifiListAdapter;
import shared.mobile.app.ui.feature.dialog.WifiPasswordDialog;
import app.wifi.list.WifiListPresenter;
import shared.mobile.app.ui.feature.view.WifiListView;
import app.log.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import retrofit2.HttpException;

public class WifiListActivity extends BaseTrackedActivity implements WifiListView {

  private static final String TAG = "WifiListActivity";

  /**
   * Read from the CAMERA_ID extra with -1 as the fallback, then used as the key for the
   * repository, subscription, status-cache and presenter lookups.
   */
  private long cameraId;
  /**
   * Looked up once in onCreate; every capability request passes this object to capabilitySource.
   */
  private Camera camera;

  /**
   * UI stuff
   */
  private WifiListBinding binding;
  /**
   * Spinner dialog shown while a toggle, connect or forget request runs. Each showProgressDialog
   * call replaces this reference, so only the latest dialog is dismissed or re-shown.
   */
  private Dialog progressDialog;
  /**
   * Holds the most recently shown alert or password dialog; every dismiss helper acts on whatever
   * this holds when its button is pressed.
   */
  private Dialog wifiDialog;
  /**
   * Copied from the camera in onCreate; it decides whether the connected-network row gets the
   * click listener that leads to forgetting.
   */
  private boolean isEditable;
  private WifiListAdapter adapter;
  /**
   * Collects the capability-lookup subscriptions. clear in onPause cancels them but leaves the
   * container usable for later adds.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Data sources
   */
  private CameraCapabilitySource capabilitySource;
  private CameraSubscription cameraSubscription;
  /**
   * Per-camera Wi-Fi status keyed by cameraId; the switch handlers, error handlers and the forget
   * and replace paths all read the current status from here.
   */
  private CameraStatusManager wifiStatusCache;

  /**
   * Presenter stuff
   */
  private WifiListPresenter wifiController;

  /**
   * Only the camera id goes into the intent; onCreate fetches the Camera from the repository again
   * with it.
   */
  public static Intent createIntent(final Context context, final Camera camera) {
    final Intent intent = new Intent(context, WifiListActivity.class);
    intent.putExtra("CAMERA_ID", camera.getId());
    return intent;
  }

  /**
   * Presenter report of the camera's Wi-Fi state. It ends loading feedback, re-enables the switch
   * that onSwitchToggled disabled, and sets its checked state. Enabled shows the list and starts a
   * capability check that may scan. Disabled hides the list and stops scanning, then shows
   * PleaseTurnOnOff when a subscription exists with a plan other than StreamForFree, otherwise
   * NoNetworkAvailable; a null subscription gets NoNetworkAvailable.
   */
  @Override
  public void onStatusChanged(final boolean enabled) {
    Logger.debug(TAG, "onStatusChanged()::" + enabled);
    dismissLoadingAnimation();
    dismissProgressDialog();
    binding.wifiSwitch.setEnabled(true);
    // setChecked fires the change listener when the state differs, but onSwitchToggled sends no
    // request when the cache already holds this value.
    binding.wifiSwitch.setChecked(enabled);
    if (enabled) {
      binding.messageText.setVisibility(View.GONE);
      binding.wifiList.setVisibility(View.VISIBLE);
      refreshNetworks();
    } else {
      if (cameraSubscription != null
          && cameraSubscription.getPlan() != CameraSubscription.Plan.StreamForFree) {
        showTurnOnOffMessage();
      } else {
        showNoNetworkMessage();
      }
      binding.wifiList.setVisibility(View.GONE);
      wifiController.stopScanning();
    }
  }

  /**
   * May be called off the main thread, so the view update is posted with runOnUiThread. A
   * completed value of false means more results may follow.
   */
  @Override
  public void onWifiListFetched(final List<WifiStatus> wifiList, final boolean completed) {
    Logger.debug(TAG, "onWifiListFetched()::" + wifiList.size() + "::" + completed);
    runOnUiThread(() -> updateWifiList(completed, wifiList));
  }

  @Override
  public void onConnectedNetworkUpdate(final WifiStatus network) {
    Logger.debug(TAG, "onConnectedNetworkUpdate()::" + network);
    // Uses the same rule as onConnectedToNetwork: the connected row shows only when
    // isConnectedNetwork accepts the status.
    if (isConnectedNetwork(network)) {
      binding.connectedNetworkHeader.setVisibility(View.VISIBLE);
      binding.connectedNetwork.getRoot().setVisibility(View.VISIBLE);
      showConnectedNetwork(network);
    } else {
      binding.connectedNetworkHeader.setVisibility(View.GONE);
      binding.connectedNetwork.getRoot().setVisibility(View.GONE);
    }
  }

  @Override
  public void onDisconnectedFromNetwork() {
    Logger.debug(TAG, "onDisconnectedFromNetwork()::");
    dismissProgressDialog();
    // Clears this camera's cached status before the screen closes.
    M2Application.getWifiComponent().getWifiStatusCache().resetWifiStatus(cameraId);
    finish();
  }

  @Override
  public void onForgetError(final Throwable error) {
    Logger.warn(TAG, "onForgetError()::" + error.getMessage());
    dismissProgressDialog();
    // HTTP 409 gets the dedicated CannotForgetLastKnownWifi message, while other HTTP codes and
    // unrecognised errors share the generic forget-error dialog. For example, an
    // IllegalArgumentException with message "bad id" shows the generic retry string, a newline,
    // then "[bad id]".
    if (error instanceof HttpException) {
      if (((HttpException) error).code() == 409) {
        showErrorMessage(getString(R.string.CannotForgetLastKnownWifi));
      } else {
        showForgetErrorDialog();
      }
    } else if (error instanceof IllegalArgumentException) {
      showErrorMessage(String.format(
          "%s\n[%s]",
          getString(R.string.AnErrorOccuredPleaseTryAgainLater),
          error.getMessage()));
    } else {
      showForgetErrorDialog();
    }
  }

  @Override
  public void onConnectToUnknownNetworkError(final String networkId, final String errorMessage) {
    Logger.debug(TAG, "onConnectToUnknownNetworkError()::" + errorMessage);
    dismissProgressDialog();
    // Updates the matching adapter row by network id before the error is shown.
    adapter.markForgottenById(networkId);
    showErrorMessage(errorMessage);
  }

  @Override
  public void onNoMobileConnectionError() {
    Logger.debug(TAG, "onNoMobileConnectionError()::");
    dismissProgressDialog();
    binding.wifiSwitch.setEnabled(true);
    // Puts the switch back to the cached state, undoing the user's toggle. Because the value
    // equals the cache, onSwitchToggled sends no new request; the same holds in onUnknownError and
    // onConnectError.
    binding.wifiSwitch.setChecked(wifiStatusCache.getWifiStatus(cameraId).isWifiEnabled());
    showCameraNotConnectedDialog();
  }

  @Override
  public void onUnknownError(final String errorMessage) {
    Logger.debug(TAG, "onUnknownError()::" + errorMessage);
    dismissProgressDialog();
    binding.wifiSwitch.setEnabled(true);
    binding.wifiSwitch.setChecked(wifiStatusCache.getWifiStatus(cameraId).isWifiEnabled());
    showErrorMessage(errorMessage);
  }

  @Override
  public void onConnectError() {
    Logger.debug(TAG, "onConnectError()::");
    dismissProgressDialog();
    binding.wifiSwitch.setEnabled(true);
    binding.wifiSwitch.setChecked(wifiStatusCache.getWifiStatus(cameraId).isWifiEnabled());
    showConnectFailedDialog();
  }

  @Override
  public void showLoading() {
    // Re-shows the last progress dialog if it exists but was dismissed, for example by onPause. It
    // never creates one, so nothing appears before the first showProgressDialog.
    runOnUiThread(this::showProgressDialogIfNeeded);
  }

  @Override
  public void onConnectedToNetwork(final WifiStatus network) {
    Logger.debug(TAG, "onConnectedToNetwork()::" + network);
    dismissProgressDialog();
    if (isConnectedNetwork(network)) {
      binding.connectedNetworkHeader.setVisibility(View.VISIBLE);
      binding.connectedNetwork.getRoot().setVisibility(View.VISIBLE);
      showConnectedNetwork(network);
    } else {
      binding.connectedNetworkHeader.setVisibility(View.GONE);
      binding.connectedNetwork.getRoot().setVisibility(View.GONE);
    }
    // Shown after every successful connect, even when isConnectedNetwork rejects the status and
    // the connected row stays hidden.
    showSetupSuccessDialog();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Applied after super so that the closing screen slides out to the right.
    overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
  }


  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // setup content view
    binding = DataBindingUtil.setContentView(this, R.layout.activity_wifi_list);

    // remember session camera id
    cameraId = getIntent().getLongExtra("CAMERA_ID", -1L);
    // A missing camera ends the screen at once. The return stops the setup below, which
    // dereferences camera.
    camera = M2Application.getCameraRepository().getCamera(this.cameraId);
    if (camera == null) {
      finish();
      return;
    }

    isEditable = camera.isEditable();

    capabilitySource = M2Application.getCapabilitySource();
    wifiStatusCache = M2Application.getWifiComponent().getWifiStatusCache();

    // Presenter
    wifiController = new WifiListPresenter(M2Application.getApiComponent().getWifiApi(), cameraId);

    // camera subscription
    cameraSubscription = M2Application.getSubscriptionRepository().getSubscription(this.cameraId);

    // Keeps the display on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Must run after the assignments above, because initSwitchView and refreshNetworks read
    // camera, capabilitySource, wifiStatusCache and cameraSubscription.
    setupViews();
  }

  private void setupViews() {

    setupBackButton();

    // Switch setup waits for the capability answer. Results are delivered on the main thread
    // because initSwitchView touches views.
    disposables.add(
        capabilitySource.getWifiCapabilities(camera)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onCapabilitiesLoaded,
                this::onCapabilitiesError));

    setupConnectedNetworkClick();

    setupWifiList();

    setupRefreshListener();
  }

  private void onCapabilitiesLoaded(final WifiCapabilities capabilities) throws Exception {
    initSwitchView(capabilities.isDisableWifiSupported());
  }

  /**
   * A failed lookup is treated as no disable-wifi support, so the switch stays hidden.
   */
  private void onCapabilitiesError(final Throwable error) throws Exception {
    Logger.error(TAG, "getWifiCapabilities()::Failed: " + error.getMessage());
    initSwitchView(false);
  }

  /**
   * The checks run in order and the first one that fails hides the switch: disable-wifi
   * capability, then a StreamForFree subscription, then the user's edit-settings right. A null
   * subscription passes the second check. Only the last branch installs the toggle listener, so a
   * hidden switch never sends requests.
   */
  private void initSwitchView(boolean disableWifiSupported) {

    // 1. check if the capability is supported
    if (!disableWifiSupported) {
      // disable-wifi is NOT supported, hide switch view
      Logger.info(TAG, "initSwitchView()::Hidden because camera doesn't support disable-wifi capability");
      binding.wifiSwitch.setVisibility(View.GONE);
    }
    // 2. check if the subscription is !StreamForFree
    else if (cameraSubscription != null
        && cameraSubscription.getPlan() == CameraSubscription.Plan.StreamForFree) {
      // StreamForFree subscription, hide switch view
      Logger.info(TAG, "initSwitchView()::Hidden because StreamForFree subscription");
      binding.wifiSwitch.setVisibility(View.GONE);
    }

    // 3. check if the user has editCamera rights
    else if (!M2Application.getUserSession().canEditSettings()) {
      Logger.info(TAG, "initSwitchView()::Hidden because user doesn't have *editCamera* rights");
      binding.wifiSwitch.setVisibility(View.GONE);
    }

    // 4. if requirements are met, show it
    else {
      binding.wifiSwitch.setVisibility(View.VISIBLE);
      binding.wifiSwitch.setEnabled(true);
      binding.wifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchToggled(buttonView, isChecked));
    }
  }

  /**
   * Compares against the cached state rather than the switch's previous state. The switch stays
   * disabled until a status or error callback re-enables it, so the user cannot start a second
   * toggle while one is pending.
   */
  private void onSwitchToggled(final CompoundButton buttonView, final boolean isChecked) {
    if (wifiStatusCache.getWifiStatus(cameraId).isWifiEnabled() != isChecked) {
      binding.wifiSwitch.setEnabled(false);
      showProgressDialog(getString(isChecked ? R.string.EnablingWifi : R.string.DisablingWifi));
      wifiController.setWifiEnabled(isChecked);
    }
  }

  private void showTurnOnOffMessage() {
    binding.messageText.setText(getString(R.string.PleaseTurnOnOff));
    binding.messageText.setGravity(Gravity.CENTER);
    binding.messageText.setVisibility(View.VISIBLE);
  }

  private void showNoNetworkMessage() {
    binding.messageText.setText(getString(R.string.NoNetworkAvailable));
    binding.messageText.setGravity(Gravity.START);
    binding.messageText.setVisibility(View.VISIBLE);
  }

  private void setupBackButton() {
    binding.backButton.setOnClickListener(view -> onBackClick(view));
  }

  private void onBackClick(final View v) {
    onBackPressed();
  }

  private void setupRefreshListener() {
    binding.pullRefreshLayout.setRefreshListener(new PullRefreshView.RefreshListener() {
      @Override
      public void onRefresh() {
        refreshNetworks();
      }

      @Override
      public boolean canRefresh() {
        // Pull-to-refresh is allowed only when the list is at its top; canScrollVertically(-1) is
        // true while content remains above.
        return !canScrollUp(binding.wifiList);
      }
    });
  }

  private boolean canScrollUp(View v) {
    return v.canScrollVertically(-1);
  }

  /**
   * Capabilities are fetched again on every refresh. A failure is only logged, leaving the current
   * list and loading animation as they are.
   */
  private void refreshNetworks() {
    disposables.add(
        capabilitySource.getWifiCapabilities(camera)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onScanCapabilitiesLoaded,
                error -> Logger.error(TAG, "refreshNetworks()::Failed: " + error.getMessage())));
  }

  /**
   * When scanning is unsupported, no scan starts and the no-network message appears instead; list
   * visibility is left unchanged here.
   */
  private void onScanCapabilitiesLoaded(final WifiCapabilities capabilities) throws Exception {
    // only scan when the camera can look for available networks
    if (capabilities.isScanForAvailableWifi()) {
      showLoadingAnimation();
      wifiController.startScanning();
    } else {
      Logger.info(TAG, "getWifiCapabilities()::isScanForAvailableWifi = false");
      showNoNetworkMessage();
    }
  }

  private void setupWifiList() {

    // setup adapter
    adapter = new WifiListAdapter(position -> replaceWifiAt(position));
    // Stable ids need the adapter's getItemId to return a fixed id for each network across
    // setNetworks calls.
    adapter.setHasStableIds(true);

    // setup list view
    binding.wifiList.setAdapter(adapter);
    binding.wifiList.setLayoutManager(new LinearLayoutManager(this));
    // decorate list view
    final Drawable decoration = ContextCompat.getDrawable(this, R.drawable.divider_settings_camera_list);
    // The divider is added only when the drawable resource resolves.
    if (decoration != null) {
      final DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
      itemDecorator.setDrawable(decoration);
      binding.wifiList.addItemDecoration(itemDecorator);
    }
  }

  /**
   * A non-editable camera gets a null listener, so taps on its connected row do nothing.
   */
  private void setupConnectedNetworkClick() {
    // no click listener if the camera can't be edited
    binding.connectedNetwork.getRoot().setOnClickListener(isEditable ? (view -> onConnectedNetworkClick(view)) : null);
  }

  private void onConnectedNetworkClick(final View view) {
    onForgetRequested();
  }

  private void onForgetRequested() {
    showForgetConfirmation();
  }

  private void showForgetConfirmation() {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.AreYouSureQuestionMark))
            .setMessage(getString(R.string.YouAreTryingToForget))
            .setCancelable(true)
            .showNegativeButton()
            .setPositiveButton(getString(R.string.Forget))
            .highlightPositiveButton()
            .alignCenter()
            .setPositiveAction(() -> forgetCurrentNetwork()));
  }

  /**
   * Reads the cache when the confirm button is pressed, not when the dialog opened.
   */
  private void forgetCurrentNetwork() {
    final WifiStatus status = wifiStatusCache.getWifiStatus(cameraId);
    forgetNetwork(status);
  }

  private void forgetNetwork(final WifiStatus status) {
    showProgressDialog(getString(R.string.Forgetting));
    wifiController.forgetNetwork(status);
  }

  private void connectToNetwork(final WifiStatus status) {
    showProgressDialog(getString(R.string.Connecting));
    wifiController.connectNetwork(status);
  }

  /**
   * Builds and shows a fresh spinner dialog and overwrites progressDialog; the presenter's result
   * callbacks close it through dismissProgressDialog.
   */
  private void showProgressDialog(final String message) {
    progressDialog = new LoadingDialogBuilder(this)
        .showSpinner()
        .setMessage(message)
        .build();
    progressDialog.show();
  }

  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Both statuses are captured now, before the asynchronous capability lookup, so the decision
   * uses the cache and the row as they were at the moment of the tap.
   */
  private void replaceWifiAt(final int position) {

    // 1. get current network info
    final WifiStatus currentNetwork = wifiStatusCache.getWifiStatus(cameraId);

    // 2. get new network info
    final WifiStatus newNetwork = adapter.getItem(position);

    // 3. get remote capabilities
    disposables.add(
        capabilitySource
            .getWifiCapabilities(camera)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                capabilities -> handleReplaceCheck(currentNetwork, newNetwork, capabilities),
                error -> Logger.error(TAG, "replaceWifi()::Failed: " + error.getMessage())));
  }

  /**
   * Asks for confirmation only when the camera is connected and cannot keep several networks. For
   * example, connected with supportsMultipleNetworks false shows the replace dialog. A
   * disconnected camera, or one with multi-network support, goes straight to connectByStatus.
   */
  private void handleReplaceCheck(
      final WifiStatus currentNetwork,
      final WifiStatus newNetwork,
      final WifiCapabilities capabilities) throws Exception {
    // 4. ask before replacing the current network if the camera can't keep several networks
    if (currentNetwork.isConnected()
        && !capabilities.supportsMultipleNetworks()) {
      showReplaceWifiDialog(newNetwork, currentNetwork.getSsid());
    } else {
      connectByStatus(newNetwork);
    }
  }

  /**
   * Routes by the row's setup state: 1 opens the password or plain connect dialog, 2 offers
   * Forget, and 3 offers Connect with Forget as the other button. Any other value does nothing.
   */
  private void connectByStatus(final WifiStatus newNetwork) {
    switch (newNetwork.getSetupState()) {
      case 1:
        handleSelectedWifi(newNetwork);
        break;
      case 2:
        // show dialog to forget network
        showForgetableNetworkDialog(newNetwork);
        break;
      case 3:
        // show dialog to connect existing network
        showKnownNetworkConnectDialog(newNetwork);
        break;
      default:
        break;
    }
  }

  private void showReplaceWifiDialog(final WifiStatus status, final String currentSSID) {
    // Both format arguments receive the current SSID.
    final String message = String.format(getString(R.string.YourCameraIsCurrentlyConnectedToNetwork),
        currentSSID, currentSSID);

    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.ReplaceWiFi))
            .setMessage(message)
            .setPositiveButton(getString(R.string.Continue))
            .setPositiveAction(() -> onReplaceConfirmed(status))
            .showNegativeButton()
            .setNegativeButton(getString(R.string.Cancel))
            .setNegativeAction(() -> dismissReplaceDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  private void dismissReplaceDialog() {
    wifiDialog.dismiss();
  }

  /**
   * Continuing runs the same setup-state routing as a direct tap, so a further dialog follows
   * rather than an immediate connect.
   */
  private void onReplaceConfirmed(final WifiStatus status) {
    connectByStatus(status);
  }

  private void showForgetableNetworkDialog(final WifiStatus status) {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(status.getSsid())
            .setMessage(getString(R.string.KnownNetwork))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Forget))
            .setPositiveAction(() -> onForgetConfirmed(status))
            .showNegativeButton()
            .highlightPositiveButton()
            .alignCenter());
  }

  private void onForgetConfirmed(final WifiStatus status) {
    forgetNetwork(status);
  }

  /**
   * Here the negative button is relabelled Forget and forgets the network instead of just closing
   * the dialog.
   */
  private void showKnownNetworkConnectDialog(final WifiStatus status) {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(status.getSsid())
            .setMessage(getString(R.string.KnownNetwork))
            .setPositiveButton(getString(R.string.Connect))
            .setPositiveAction(() -> onKnownNetworkConnect(status))
            .setCancelable(true)
            .showNegativeButton()
            .setNegativeButton(getString(R.string.Forget))
            .setNegativeAction(() -> onForgetNetworkFromDialog(status))
            .highlightPositiveButton()
            .alignCenter());
  }

  private void onForgetNetworkFromDialog(final WifiStatus status) {
    forgetNetwork(status);
  }

  private void onKnownNetworkConnect(final WifiStatus status) {
    connectToNetwork(status);
  }

  /**
   * Secured networks ask for a password. Open ones get a confirm dialog and connect with an empty
   * password.
   */
  private void handleSelectedWifi(final WifiStatus status) {
    if (status.isSecured()) {
      showWifiPasswordDialog(status);
    } else {
      showConnectDialog(status);
    }
  }

  private void showWifiPasswordDialog(final WifiStatus status) {
    // Built directly rather than through showDialog, so it relies on being called on the main
    // thread, which the observeOn in replaceWifiAt provides; it still becomes the wifiDialog that
    // the dismiss helpers use.
    wifiDialog = new WifiPasswordDialog(this, status, pwd -> onPasswordEntered(status, pwd));
    wifiDialog.show();
  }

  private void showConnectDialog(final WifiStatus status) {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(status.getSsid())
            .setMessage("")
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Connect))
            .setPositiveAction(() -> connectWithoutPassword(status))
            .alignCenter());
  }

  private void connectWithoutPassword(final WifiStatus status) {
    connectNetwork(status, "");
  }

  private void onPasswordEntered(final WifiStatus status, String pwd) {
    connectNetwork(status, pwd);
  }

  /**
   * Both the open and the secured paths go through connectWithPassword, whereas known networks use
   * the presenter's connectNetwork through connectToNetwork.
   */
  private void connectNetwork(final WifiStatus status, final String pwd) {
    showProgressDialog(getString(R.string.Connecting));
    wifiController.connectWithPassword(status, pwd);
  }

  private void dismissUnknownErrorDialog() {
    wifiDialog.dismiss();
  }

  /**
   * The shared dialog for presenter error messages; GotIt dismisses whatever wifiDialog holds at
   * that moment.
   */
  private void showErrorMessage(final String message) {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.SomethingWentWrong))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.GotIt))
            .setPositiveAction(() -> dismissUnknownErrorDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  private void showConnectFailedDialog() {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.SomethingWentWrongWhileSettingUpWiFi))
            .setMessage(getString(R.string.WeWereUnableToMakeAWiFiConnection))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.GotIt))
            .setPositiveAction(() -> dismissSetupFailedDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  private void dismissSetupFailedDialog() {
    wifiDialog.dismiss();
  }

  private void dismissSetupSuccessDialog() {
    wifiDialog.dismiss();
  }

  private void showCameraNotConnectedDialog() {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.Error))
            .setMessage(getString(R.string.CameraNotConnectedToMobile))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Continue))
            .setPositiveAction(() -> dismissNoCameraDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  private void dismissNoCameraDialog() {
    wifiDialog.dismiss();
  }

  private void showForgetErrorDialog() {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.SomethingWentWrong))
            .setMessage(getString(R.string.SomethingWentWrongWhileSettingUpWiFi))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.GotIt))
            .setPositiveAction(() -> dismissForgetErrorDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  private void dismissForgetErrorDialog() {
    wifiDialog.dismiss();
  }

  private void showSetupSuccessDialog() {
    showDialog(
        new AlertDialogBuilder(this)
            .setTitle(getString(R.string.WiFiSetupSuccessful))
            .setMessage(getString(R.string.YouCanNowUnplugTheNetworkCable))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.GotIt))
            .setPositiveAction(() -> dismissSetupSuccessDialog())
            .highlightPositiveButton()
            .alignCenter());
  }

  /**
   * runOnUiThread runs the builder at once on the main thread and posts it otherwise, so presenter
   * callbacks on other threads can raise dialogs.
   */
  private void showDialog(final AlertDialogBuilder builder) {
    runOnUiThread(() -> displayBuilder(builder));
  }

  private void displayBuilder(final AlertDialogBuilder builder) {
    wifiDialog = builder.build();
    wifiDialog.show();
  }

  private void dismissWifiDialog() {
    if (wifiDialog != null) {
      wifiDialog.dismiss();
    }
  }


  /**
   * Detaching first stops presenter callbacks from reaching the views while paused. Open dialogs
   * are then closed and pending capability lookups cancelled, so their results do not arrive after
   * the pause.
   */
  @Override
  public void onPause() {

    super.onPause();

    wifiController.detachView();

    dismissWifiDialog();

    dismissProgressDialog();

    disposables.clear();
  }

  /**
   * The cast throws when the ImageView's drawable is not an AnimationDrawable; the error is logged
   * and the image stays hidden.
   */
  private void dismissLoadingAnimation() {
    binding.loadingImage.setVisibility(View.GONE);
    try {
      ((AnimationDrawable) binding.loadingImage.getDrawable()).stop();
    } catch (ClassCastException ex) {
      Logger.error(TAG, "dismissLoadingAnimation()::Failed: " + ex.getMessage());
    }
  }

  /**
   * setVisible(true, false) marks the drawable visible without asking it to restart before start
   * runs. If the cast fails, the image is hidden again.
   */
  private void showLoadingAnimation() {
    binding.loadingImage.setVisibility(View.VISIBLE);
    try {
      final AnimationDrawable wifiAnimationDrawable = (AnimationDrawable) binding.loadingImage.getDrawable();
      wifiAnimationDrawable.setVisible(true, false);
      wifiAnimationDrawable.start();
    } catch (ClassCastException ex) {
      Logger.error(TAG, "showLoadingAnimation()::Failed: " + ex.getMessage());
      binding.loadingImage.setVisibility(View.GONE);
    }
  }

  private void showProgressDialogIfNeeded() {
    if (progressDialog != null
        && !progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Example: an enabled status in state Connected but with an empty SSID returns false, so the
   * connected row is hidden.
   */
  private boolean isConnectedNetwork(@NonNull final WifiStatus status) {
    return status.isWifiEnabled()
        && status.getState() == WifiConnectionState.Connected
        && !TextUtils.isEmpty(status.getSsid());
  }

  private void showConnectedNetwork(final WifiStatus status) {
    binding.connectedNetwork.networkName.setText(status.getSsid());
    binding.connectedNetwork.detailsIcon.setVisibility(View.VISIBLE);
    // lock imageview
    binding.connectedNetwork.lockIcon.setVisibility(status.isSecured() ? View.VISIBLE : View.GONE);
    // signal strength icon
    binding.connectedNetwork.signalIcon.setVisibility(View.VISIBLE);
    // High, Medium and Low map to the 3-, 2- and 1-bar icons. Unknown hides the icon but keeps its
    // space, and any other value keeps the previous image.
    switch (status.getSignalStrength()) {
      case High:
        binding.connectedNetwork.signalIcon.setImageResource(R.drawable.wifi_set_and_3);
        break;
      case Medium:
        binding.connectedNetwork.signalIcon.setImageResource(R.drawable.wifi_set_and_2);
        break;
      case Low:
        binding.connectedNetwork.signalIcon.setImageResource(R.drawable.wifi_set_and_1);
        break;
      case Unknown:
        binding.connectedNetwork.signalIcon.setVisibility(View.INVISIBLE);
        break;
      default:
        break;
    }
  }

  /**
   * The adapter receives every batch, even an empty one. An empty partial batch (completed false)
   * leaves the message and list as they are while more results are awaited. An empty completed
   * batch shows the no-network message and hides the list. Any non-empty batch shows the list.
   */
  private void updateWifiList(final boolean completed, final List<WifiStatus> wifiList) {

    if (completed) {
      dismissLoadingAnimation();
    }

    adapter.setNetworks(wifiList);

    if (wifiList.isEmpty()) {
      if (completed) {
        showNoNetworkMessage();
        binding.wifiList.setVisibility(View.GONE);
      }
    } else {
      binding.messageText.setVisibility(View.GONE);
      binding.wifiList.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {

    super.onResume();

    // Pairs with detachView in onPause, handing the presenter this view each time the screen
    // returns to the foreground.
    wifiController.attachView(this);
  }
}
