/*
 * Adds a camera to a cloud account and reports every result or error only through the listener.
 * After setStateHolder builds the api, addCamera or addCameraByMac wraps the request in a
 * WizardBundle. fetchSetupData then loads device types, slots and capabilities together into the
 * shared connection field. validateAndAdd picks one of two paths: add by MAC and poll its status,
 * or post a cloud camera, which may first prepare the local client and later push PnP details to
 * it before checking status. All network subscriptions go into one CompositeDisposable, and a
 * failed status check on the cloud path removes the camera before the error is reported.
 */
package app.camera.wizard;

import static sdk.camera.impl.common.error.MobileSdkErrorFactory.fromThrowable;
import static sdk.camera.impl.common.error.MobileSdkErrorFactory.withDetails;
import static sdk.camera.impl.common.error.MobileSdkErrorFactory.withMessage;

import android.util.Log;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;

import app.camera.sdk.wizard.model.WizardBundle;

import camera.client.CameraClient;
import cloud.prinono.CloudLinkImpl;
import modules.camera.mobile.cloud.link.api.CloudApi;
import app.camera.sdk.cloud.link.data.AccountConnectionInfo;
import app.camera.sdk.cloud.link.data.AddCameraBody;
import app.camera.sdk.cloud.link.data.AddCameraByMac;
import app.camera.sdk.cloud.link.data.AddCameraResponse;
import app.camera.sdk.cloud.link.data.CameraStatus;
import app.camera.sdk.cloud.link.data.CameraStatusDetails;
import app.camera.sdk.cloud.link.data.PnpDetails;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import sdk.util.ErrorHelper;
import sdk.camera.impl.config.env.Environment;
import sdk.camera.impl.contract.AccessTokenProvider;
import sdk.camera.impl.contract.CameraSniffer;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;

import retrofit2.HttpException;

/**
 * One instance can run several additions at once, but connection and cloudClient are single
 * fields, so a later addition overwrites values an earlier one still reads.
 */
public class CameraWizard implements CameraSniffer {

  private static final String TAG = "CameraWizard";
  // Device id of a device that is only known by its MAC address.
  private static final int UNSET_ID = -1;
  /**
   * Every request subscription the wizard starts is added here, including the removal call in
   * notifyFailure.
   */
  private final CompositeDisposable subscriptions = new CompositeDisposable();
  private CameraWizardListener listener;
  private String baseUrl;

  /**
   * Stays null until setStateHolder runs. Both add entry points check it and report error code 1
   * instead of running.
   */
  private CloudApi api;
  /**
   * Set by onConnectionConfigured on the computation scheduler and read by validateAndAdd and
   * checkPnpDetails. Each successful setup fetch replaces it.
   */
  private AccountConnectionInfo connection;
  /**
   * Built from the device's host and port in addCamera only. The cloud-camera branch uses it for
   * prepare and for the PnP push.
   */
  private CameraClient cloudClient;

  public CameraWizard(@NonNull CameraWizardListener listener) {
    // Falls back to the default environment's base URL, which setStateHolder later passes to
    // CloudLinkImpl.
    this(listener, Environment.DEFAULT.getBaseUrl());
  }

  public CameraWizard(@NonNull CameraWizardListener listener, @NonNull String baseUrl) {
    this.baseUrl = baseUrl;
    this.listener = listener;
  }

  /**
   * The access token is read once, at this call, and handed to CloudLinkImpl. Calling again builds
   * a new api from the provider's current token. This must run before addCamera or addCameraByMac.
   */
  @Override public void setStateHolder(@NonNull AccessTokenProvider provider) {
    CloudLinkImpl cloudLink =
        new CloudLinkImpl(baseUrl, provider.getAccessToken(), "application/json", 185L);
    api = cloudLink.api();
  }

  public void addCamera(Device device, String name, long zoneId) {
    // api stays null until setStateHolder runs. The error goes to the listener instead of being
    // thrown.
    if (api == null) {
      notifyError(
          device, withMessage(1,
              "AccessTokenProvider is not set. Did you call setStateHolder(AccessTokenProvider) method?"));
      return;
    }

    // The port is parsed from a string. A non-numeric port throws NumberFormatException out of
    // addCamera before any request is made.
    cloudClient = new CameraClient(device.getAddress().getHost(),
        Integer.parseInt(device.getAddress().getPort()));

    // The bundle carries the device, name and zone through every callback of this addition.
    WizardBundle bundle = new WizardBundle(device, name, zoneId);
    fetchSetupData(bundle);
  }

  public void addCameraByMac(String mac, String name, long zoneId) {
    if (api == null) {
      // No device exists yet, so the listener receives null as the device.
      notifyError(null, withMessage(1,
          "AccessTokenProvider is not set. Did you call setStateHolder(AccessTokenProvider) method?"));
      return;
    }

    // Host and port are empty strings and the MAC fills the third slot, so only the MAC identifies
    // the camera. No CameraClient is built on this path.
    Device device = new Device(new Address("", "", mac), null, UNSET_ID);
    WizardBundle bundle = new WizardBundle(device, name, zoneId);
    fetchSetupData(bundle);
  }

  private void addCameraToCloud(final WizardBundle bundle) {
    // The request carries the device id and the address built by AddCameraBody.fromAddress from
    // the MAC. On success onCameraAdded continues the cloud path; on failure the error is tagged
    // with the POST_CAMERAS operation.
    AddCameraBody request = new AddCameraBody(bundle.cameraName, bundle.device.getId(),
        bundle.zoneId, true, AddCameraBody.fromAddress(bundle.device.getAddress().getMac()));
    subscriptions.add(api.addCamera(request)
        .subscribeOn(Schedulers.io())
        .subscribe((AddCameraResponse response) -> onCameraAdded(bundle, response),
            throwable -> onAddCameraError(bundle, throwable)));
  }

  private void addByMac(final WizardBundle bundle) {
    // Unlike the cloud request, this body sends only name, zone and MAC and no device id, which is
    // UNSET_ID for MAC-only devices.
    AddCameraByMac request =
        new AddCameraByMac(bundle.cameraName, bundle.zoneId, bundle.device.getAddress().getMac());
    Log.i(TAG, "add camera by mac: " + bundle.cameraName);
    subscriptions.add(api.addCameraByMac(request)
        .subscribeOn(Schedulers.io())
        .subscribe((AddCameraResponse response) -> onMacCameraAdded(bundle, response),
            throwable -> onMacCameraError(bundle, throwable)));
  }

  private void pollCameraStatus(final WizardBundle bundle) {
    Log.i(TAG, "Polling Camera Status Add: " + bundle.cameraName);
    // Polls by the cameraId of the device stored from the add response. The state added ends the
    // flow; any other state is mapped by its reason in notifyStatusError.
    subscriptions.add(api.pollStatus(bundle.cameraId)
        .subscribe((CameraStatusDetails status) -> onStatusSucceeded(bundle, status),
            throwable -> onStatusPollError(bundle, throwable)));
  }

  private void fetchSetupData(final WizardBundle bundle) {
    // All three setup calls run in parallel on the io scheduler. The configuration is built only
    // when all of them succeed. A failing call reports through its own handler with its endpoint,
    // and zip then ends in the empty error consumer without calling onConnectionConfigured.
    subscriptions.add(Single.zip(
        api.getDeviceTypes()
            .subscribeOn(Schedulers.io())
            .doOnError(throwable -> onDeviceTypesError(bundle, throwable)),
        api.getSubscriptionSlots()
            .subscribeOn(Schedulers.io())
            .doOnError(throwable -> onSubscriptionSlotsError(bundle, throwable)),
        api.getSubscriptionCapabilities()
            .doOnError(throwable -> onSubscriptionCapabilitiesError(bundle, throwable))
            .subscribeOn(Schedulers.io()), AccountConnectionInfo::new)
        .observeOn(Schedulers.computation())
        .subscribe((AccountConnectionInfo configuration) -> onConnectionConfigured(bundle,
            configuration), throwable -> { }));
  }

  /**
   * Each of the three setup error handlers tags the error with the endpoint that failed and
   * version 1, so the listener can tell which call broke.
   */
  private void onDeviceTypesError(WizardBundle bundle, Throwable throwable) throws Exception {
    notifyError(bundle.device,
        fromThrowable(throwable, MobileSdkError.Operation.DEVICE_TYPES.value(),
            MobileSdkError.Version.VERSION_1.value()));
  }

  private void onSubscriptionSlotsError(WizardBundle bundle, Throwable throwable) throws Exception {
    notifyError(bundle.device,
        fromThrowable(throwable, MobileSdkError.Operation.SUBSCRIPTION_CAMERA_SLOTS.value(),
            MobileSdkError.Version.VERSION_1.value()));
  }

  private void onSubscriptionCapabilitiesError(WizardBundle bundle, Throwable throwable)
      throws Exception {
    notifyError(bundle.device,
        fromThrowable(throwable, MobileSdkError.Operation.SUBSCRIPTION_CAPABILITIES.value(),
            MobileSdkError.Version.VERSION_1.value()));
  }

  private void onConnectionConfigured(WizardBundle bundle, AccountConnectionInfo configuration)
      throws Exception {
    // The configuration is stored before validation so that validateAndAdd and the later
    // checkPnpDetails read the same account info.
    connection = configuration;
    validateAndAdd(bundle);
  }

  private void validateAndAdd(WizardBundle bundle) {
    // The slot check runs first for both paths, so an account with no free slots never posts
    // anything.
    if (!connection.hasFreeSlots()) {
      notifyError(bundle.device,
          MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(), 7,
              MobileSdkError.Product.CLOUDCAM.value(),
              MobileSdkError.Operation.SUBSCRIPTION_CAMERA_SLOTS_A.value(),
              "You do not have enough camera slots to add new camera to your account. Please contact your reseller to upgrade your subscription."));
      return;
    }

    // A device with a real id goes to addByMac when the account supports adding it by MAC, and to
    // the cloud-camera path otherwise. A device from addCameraByMac carries UNSET_ID, so it always
    // goes to addByMac.
    if (bundle.device.getId() != UNSET_ID && !connection.supportsMacAddition(bundle.device)) {
      // The right to add a cloud camera is checked only on this branch; MAC additions skip it.
      if (!connection.canAddCloudCamera()) {
        notifyError(bundle.device, withMessage(1, "You do not have enough rights to add Cloud camera to your account"));
        return;
      }
      if (connection.isEnabled(bundle.device)) {
        // cloudClient is set only in addCamera, and MAC-only devices never reach this branch, so
        // it is assigned here. The camera is posted only after prepare completes; if prepare
        // fails, onPnpError reports it and nothing is added.
        subscriptions.add(cloudClient.prepare()
            .subscribe(() -> onSubscriptionReady(bundle),
                throwable -> onPnpError(bundle, throwable)));
      } else {
        // When the device is not enabled, no prepare step runs and the camera is posted directly.
        addCloudCamera(bundle);
      }
    } else {
      addByMac(bundle);
    }
  }

  private void onPnpError(WizardBundle bundle, Throwable throwable) throws Exception {
    // Errors from prepare, from the PnP fetch and from the PnP push all end here and are converted
    // by ErrorHelper, without an operation tag.
    notifyError(bundle.device, ErrorHelper.toMobileSdkError(throwable));
  }

  private void onSubscriptionReady(WizardBundle bundle) throws Exception {
    addCloudCamera(bundle);
  }

  /**
   * Both the direct branch and the post-prepare branch of validateAndAdd converge here.
   */
  private void addCloudCamera(WizardBundle bundle){
    addCameraToCloud(bundle);
  }

  private void checkPnpDetails(WizardBundle bundle) {
    // The same isEnabled check as in validateAndAdd decides whether PnP details are fetched and
    // pushed to the local client before the status check. Otherwise the status is checked straight
    // away.
    if (connection.isEnabled(bundle.device)) {
      subscriptions.add(fetchPnpDetails(bundle.cameraId)
          .flatMapCompletable((PnpDetails details) -> addCameraWithPnp(bundle, details))
          .subscribe(() -> onAddedWithPnp(bundle), throwable -> onPnpError(bundle, throwable)));
    } else {
      checkCameraStatus(bundle);
    }
  }

  private void checkCameraStatus(WizardBundle bundle) {
    subscriptions.add(api.getCameraStatus(bundle.cameraId)
        .subscribe((CameraStatus status) -> onStatusPolled(bundle, status),
            throwable -> onStatusPollFailure(bundle, throwable)));
  }

  private CompletableSource addCameraWithPnp(WizardBundle bundle, PnpDetails details)
      throws Exception {
    // Uses the CameraClient built in addCamera. Only devices that went through addCamera reach
    // this call, since MAC-only devices take addByMac.
    return cloudClient.addCamera(bundle.cameraId, details.baseUrl(), details.region());
  }

  private Single<PnpDetails> fetchPnpDetails(long cameraId) {
    return api.getPnpDetails(cameraId)
        .doOnError(throwable -> Single.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.PNP_DETAILS.value(),
                MobileSdkError.Version.VERSION_1.value())))
        .subscribeOn(Schedulers.io())
        .flatMap((PnpDetails details) -> {
          // An empty base URL or region counts as a failure. For example, an empty region with a
          // valid URL still gives the Failed to get PnP details error, so addCameraWithPnp never
          // runs with partial details.
          if (details.baseUrl().isEmpty() || details.region().isEmpty()) {
            return Single.error(MobileSdkErrorFactory.withMessage(1, "Failed to get PnP details"));
          }
          return Single.just(details);
        });
  }

  private void onAddedWithPnp(WizardBundle bundle) throws Exception {
    // The status is checked only after the PnP push has completed.
    checkCameraStatus(bundle);
  }

  private void handleStatusResult(WizardBundle bundle, CameraStatus status) {
    // A failed status goes through notifyFailure, which also removes the camera from the account.
    if (status.succeeded) {
      notifyAdded(bundle.cameraId);
    } else {
      handleStatusFailure(bundle, status);
    }
  }

  private void handleStatusFailure(WizardBundle bundle, CameraStatus status) {
    int errorCode;

    // Matching is exact and case-sensitive. For example, lookupError gives 4, errorOnConnect gives
    // 13, and any other string, such as Incorrect, falls through to 1.
    if (status.errorCode.equals("incorrect")) {
      errorCode = 12;
    } else if (status.errorCode.equals("unknown")) {
      errorCode = 3;
    } else if (status.errorCode.equals("lookupError")) {
      errorCode = 4;
    } else if (status.errorCode.equals("errorOnConnect")) {
      errorCode = 13;
    } else {
      errorCode = 1;
    }
    notifyFailure(bundle, MobileSdkErrorFactory.fromCode(errorCode));
  }

  private void handleCameraStatus(WizardBundle bundle, CameraStatusDetails cameraStatus) {
    // Only the exact state added counts as success; every other state is reported as an error by
    // its reason.
    if (cameraStatus.state.equals("added")) {
      notifyAdded(bundle.cameraId);
    } else {
      notifyStatusError(bundle, cameraStatus);
    }
  }

  private void onCameraAdded(final WizardBundle bundle, AddCameraResponse added) throws Exception {
    // The device from the response replaces the bundle's device before checkPnpDetails and the
    // status call read bundle.cameraId.
    bundle.setDevice(added.getDevice());
    checkPnpDetails(bundle);
  }

  private void onAddCameraError(WizardBundle bundle, Throwable throwable) throws Exception {
    notifyError(bundle.device,
        fromThrowable(throwable, MobileSdkError.Operation.POST_CAMERAS.value(),
            MobileSdkError.Version.VERSION_1.value()));
  }

  private void onMacCameraAdded(final WizardBundle bundle, AddCameraResponse added)
      throws Exception {
    // As on the cloud path, the returned device is stored first, so the poll uses the
    // server-assigned camera id.
    bundle.setDevice(added.getDevice());
    pollCameraStatus(bundle);
  }

  private void onMacCameraError(WizardBundle bundle, Throwable throwable) throws Exception {
    notifyError(bundle.device,
        fromThrowable(throwable, MobileSdkError.Operation.POST_CAMERAS.value(),
            MobileSdkError.Version.VERSION_1.value()));
  }

  /**
   * On the MAC path a status poll error is only reported; the camera is not removed, unlike in
   * onStatusPollFailure on the cloud path.
   */
  private void onStatusPollError(WizardBundle bundle, Throwable throwable) throws Exception {
    if (throwable instanceof HttpException
        && ((HttpException) throwable).code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
      // A 504 gateway timeout maps to code 14 instead of the generic poll error tagged with
      // ADDITION_STATUS_POLL.
      notifyError(bundle.device, MobileSdkErrorFactory.fromCode(14));
    } else {
      notifyError(bundle.device, fromThrowable(throwable, MobileSdkError.Operation.ADDITION_STATUS_POLL.value(),
          MobileSdkError.Version.VERSION_1.value()));
    }
  }

  private void onStatusPolled(WizardBundle bundle, CameraStatus status) throws Exception {
    handleStatusResult(bundle, status);
  }

  private void onStatusPollFailure(WizardBundle bundle, Throwable throwable) throws Exception {
    if (throwable instanceof HttpException
        && ((HttpException) throwable).code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
      // Same 504 to code 14 mapping as onStatusPollError, but it goes through notifyFailure, so
      // the camera is removed first.
      notifyFailure(bundle, MobileSdkErrorFactory.fromCode(14));
    } else {
      notifyFailure(bundle, fromThrowable(throwable, MobileSdkError.Operation.STATUS_POLL.value(),
          MobileSdkError.Version.VERSION_1.value()));
    }
  }

  private void onStatusSucceeded(WizardBundle bundle, CameraStatusDetails cameraStatus)
      throws Exception {
    Log.i(TAG, "cameraStatus succeeded");
    handleCameraStatus(bundle, cameraStatus);
  }

  private void notifyError(Device device, MobileSdkError error) {
    CameraWizardListener listener = getListener();
    // With a null listener the notification is dropped without error.
    if (listener != null) {
      listener.onError(device, error);
    }
  }

  /**
   * By now the camera already exists in the account, so it is removed before the error is
   * reported. The result of the removal is not observed: a failed removal is dropped, and the
   * error below is the one reported.
   */
  private void notifyFailure(WizardBundle bundle, MobileSdkError error) {
    subscriptions.add(
        api.removeCamera(bundle.cameraId).subscribeOn(Schedulers.io()).subscribe(() -> { }, throwable -> { }));
    notifyError(bundle.device, error);
  }

  private void notifyStatusError(WizardBundle bundle, CameraStatusDetails cameraStatus) {
    MobileSdkError error;
    // Each known reason maps to a code, a message and a detail string. The reason none and any
    // unlisted reason give the same generic code 1 error.
    switch (cameraStatus.reason) {
      case "none":
        error = withDetails(1, "Something went wrong. Please try again later",
            "1.a.1.1.30");
        break;
      case "unsupportedModel":
        error = withDetails(3, "The device is not in the supported whitelist of models.",
            "3.a.1.3.30b");
        break;
      case "deviceIdentificationFailed":
        error = withDetails(3,
            "The device (brand and model) was not identified. Please try again after "
                + "rebooting the camera, but if the issue persist the camera model or its firmware might not be "
                + "compatible.", "3.a.1.3.30a");
        break;
      case "credentialValidationFailed":
        error = withDetails(8,
            "The credential validation failed. Please factory reset the camera to "
                + " reset any configured non-default credentials and contact support if the issue "
                + "still persists.", "3.a.1.8.30");
        break;
      case "credentialSetupFailed":
        error = withDetails(1,
            "Password lookup in database failed. This should be an intermittent cloud, "
                + "not camera issue. Please try again later.", "3.a.1.1.30");
        break;
      case "localUrlValidationFailed":
        error = withDetails(13,
            "The local url discovery failed. Please factory reset the camera and try again.",
            "3.a.1.13.30");
        break;
      case "notOnline":
        error = withDetails(14,
            "The camera was validated successfully, but did not come online after re-connection.",
            "3.a.1.14.30b");
        break;
      case "notConnected":
        error = withDetails(14,
            "The camera never connected to the system after being added. Please check the "
                + "network and internet connection of the camera and reboot it.", "3.a.1.14.30a");
        break;
      default:
        error = withDetails(1, "Something went wrong. Please try again later",
            "1.a.1.1.30");
    }
    notifyError(bundle.device, error);
  }

  private void notifyAdded(long cameraId) {
    // Success reports only the camera id, while errors report the device.
    CameraWizardListener listener = getListener();
    if (listener != null) {
      listener.onCameraAdded(cameraId);
    }
  }

  private CameraWizardListener getListener() {
    return listener;
  }
}
