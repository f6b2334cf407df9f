/*
 * Discovers cameras on the local network through UPnP and reports them to a SnifferCallback. Each
 * UPnP sighting passes a support check. If the device is supported and has a MAC, it is recorded
 * in currentDevices for the current window. A scheduled task then compares that window with
 * knownDevices, reporting new cameras at once and lost ones after two syncs without a sighting.
 * probeAddress takes a separate path: it fetches a device description from one address across a
 * list of ports, checks support, and reports through onDeviceDetected or onError. start needs
 * setStateHolder first, and stop cancels pending requests and clears all device state.
 */
package sdk.camera.impl.sniffer;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.data.DeviceModelInfo;
import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.norlenex.nubo.application.M2Application;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import app.log.Logger;
import sdk.camera.impl.config.env.Environment;
import sdk.camera.impl.contract.AccessTokenProvider;
import sdk.camera.impl.contract.CameraSniffer;
import sdk.camera.impl.network.description.DescriptionClient;
import sdk.camera.impl.network.description.DescriptionRequest;
import sdk.camera.impl.network.description.model.DeviceDescription;
import sdk.camera.impl.util.NetworkUtils;
import sdk.camera.impl.util.discovery.UpnpDiscovery;
import sdk.camera.impl.util.support.SupportChecker;

public class CameraSnifferImpl implements CameraSniffer {
  private static final String logTag = "CameraSniffer";

  /**
   * Seconds before the first sync and between syncs.
   */
  private static final long discoveryDelay = 3L;
  private static final long discoveryInterval = 10L;

  private final int upnpPort = M2Application.getDevicePort(49152);
  /**
   * The array order is the order in which probeAddress tries ports; upnpPort is reused for the
   * alibi description.
   */
  private final int[] discoveryPorts = {M2Application.getDevicePort(80), upnpPort, M2Application.getDevicePort(1900)};

  private final Context context;
  private final SnifferCallback listener;

  private final String baseUrl;

  private ScheduledExecutorService scheduler;

  /**
   * True between a successful startUpnpSniffer and stopUpnpSniffer; found and lost callbacks are
   * sent only while it is true.
   */
  private AtomicBoolean running = new AtomicBoolean();

  /**
   * Cameras already reported found and not yet reported lost, keyed by normalized MAC; getDevices
   * copies its values.
   */
  private final Map<String, Device> knownDevices;
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Holds the cameras seen in the current sync window, keyed by normalized MAC. It is cleared at
   * the end of each sync. A concurrent map, because support-check results add to it on worker
   * threads while the sync task reads and clears it.
   */
  private final Map<String, Device> currentDevices;
  /**
   * Known MACs absent from the previous window; a MAC still absent at the next sync is reported
   * lost. Only syncDevices fills it.
   */
  private final Set<String> missingMacs;

  private UpnpDiscovery upnpDiscovery;
  private SupportChecker supportChecker;
  private AccessTokenProvider accessTokenProvider;

  public CameraSnifferImpl(@NonNull final Context context, @NonNull SnifferCallback listener) {
    this(context, listener, Environment.DEFAULT.getBaseUrl());
  }

  public CameraSnifferImpl(@NonNull final Context context, @NonNull SnifferCallback listener, @NonNull String baseUrl) {
    this.context = context;
    this.listener = listener;
    this.baseUrl = baseUrl;

    knownDevices = new ConcurrentHashMap<>();
    currentDevices = new ConcurrentHashMap<>();
    missingMacs = new HashSet<>();

    // Created once per instance and reused across every start and stop.
    upnpDiscovery = new UpnpDiscovery(context);
  }

  // Compares the cameras seen since the last run with the known ones and reports the changes.
  private void syncDevices() {
    // Example: camera A seen in window 1 is reported found at sync 1. If it is absent in window 2,
    // sync 2 puts A in missingMacs. If it is absent again in window 3, sync 3 removes it from
    // knownDevices and reports it lost. If A is seen in window 3 instead, this loop drops it from
    // missingMacs and nothing is reported.
    List<Device> newDevices = new ArrayList<>();
    for (String mac : currentDevices.keySet()) {
      if (!knownDevices.containsKey(mac)) {
        Device device = currentDevices.get(mac);
        if (device != null) {
          knownDevices.put(mac, device);
          newDevices.add(device);
        }
      }
      // Any MAC seen in this window leaves the pending-loss set, whether new or already known.
      missingMacs.remove(mac);
    }
    if (!newDevices.isEmpty()) {
      Logger.debug(logTag, "Cameras found: " + newDevices.size());
      for (Device device : newDevices) {
        notifyCameraFound(device);
      }
    }

    List<Device> lostDevices = new ArrayList<>();
    // The maps are updated before listeners are called, so getDevices called from a callback
    // already reflects the change.
    for (String mac : missingMacs) {
      Device device = knownDevices.remove(mac);
      if (device != null) {
        lostDevices.add(device);
      }
    }
    if (!lostDevices.isEmpty()) {
      Logger.debug(logTag, "Cameras lost: " + lostDevices.size());
      for (Device device : lostDevices) {
        notifyCameraLost(device);
      }
    }

    // Rebuilt from scratch: known MACs absent from this window become candidates for loss at the
    // next sync.
    missingMacs.clear();
    for (String mac : knownDevices.keySet()) {
      if (!currentDevices.containsKey(mac)) {
        missingMacs.add(mac);
      }
    }

    // Clearing starts a new window, so a camera must be seen again before the next sync to stay
    // off the pending-loss set.
    currentDevices.clear();
    upnpDiscovery.refresh();
  }

  private void onCameraFound(Device cameraDevice) {
    // Every sighting goes through supportChecker, which exists only after setStateHolder; a check
    // error is only logged, so that sighting is dropped.
    disposables.add(supportChecker.isSupported(cameraDevice)
        .subscribe(supported -> onCameraSupportChecked(cameraDevice, supported), throwable -> {
          DeviceModelInfo modelInfo = cameraDevice.getModelInfo();
          Logger.error(logTag,
              String.format("onCameraFound()::Unsupported device: [%s %s]", modelInfo.getManufacturer(),
                  modelInfo.getModelName()),
              throwable);
        }));
  }

  private void onCameraLost(Device cameraDevice) {
    // A lost event does not report the loss directly: after the support check it removes the MAC
    // from the current window, and the syncs decide when to report it.
    disposables.add(supportChecker.isSupported(cameraDevice)
        .subscribe(isSupported -> onCameraLostChecked(cameraDevice, isSupported), throwable -> {
          DeviceModelInfo modelInfo = cameraDevice.getModelInfo();
          Logger.error(logTag,
              String.format("onCameraFound()::Unsupported device: [%s %s]", modelInfo.getManufacturer(),
                  modelInfo.getModelName()),
              throwable);
        }));
  }

  private void notifyCameraFound(Device cameraDevice) {
    SnifferCallback listener = getListener();
    // Found and lost callbacks are dropped once the sniffer has stopped, even from a sync already
    // in progress.
    if (listener != null && isRunning()) {
      listener.onCameraFound(cameraDevice);
    }
  }

  private void notifyCameraSupported(Device device) {
    // Probe results reach onDeviceDetected whatever the running state, and are never added to
    // knownDevices.
    SnifferCallback listener = getListener();
    if (listener != null) {
      listener.onDeviceDetected(device);
    }
  }

  private void notifyCameraLost(Device cameraDevice) {
    SnifferCallback listener = getListener();
    if (listener != null && isRunning()) {
      listener.onCameraLost(cameraDevice);
    }
  }

  /**
   * canIgnoreSnifferState lets probe results and start failures reach the listener even when the
   * sniffer is not running.
   */
  private void notifyError(MobileSdkError error, boolean canIgnoreSnifferState) {
    SnifferCallback listener = getListener();
    if (listener != null && (canIgnoreSnifferState || isRunning())) {
      listener.onError(error);
    }
  }

  private void normalizeAddress(Device device) {
    if (TextUtils.isEmpty(device.getAddress().getPort())) {
      String tempAddress = device.getAddress().getHost().replace("http://", "");

      String port;
      String address;
      if (tempAddress.contains(":")) {
        int index = tempAddress.lastIndexOf(":");
        port = tempAddress.substring(index + 1).split("/", -1)[0];
        address = tempAddress.substring(0, index);
      } else {
        // Set the default port
        address = tempAddress;
        port = "80";
      }

      device.getAddress().setPort(port);
      device.getAddress().setHost(address);
    }
  }

  private void releaseResources() {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    knownDevices.clear();
    currentDevices.clear();
    missingMacs.clear();

    // clear, unlike dispose, cancels pending requests and checks but leaves the container usable
    // for the next start.
    disposables.clear();
  }

  private void startSyncTask() {
    scheduler = Executors.newSingleThreadScheduledExecutor();
    // At a fixed rate: the first sync runs 3 s after start, then every 10 s. An exception escaping
    // syncDevices would cancel all later runs of this task.
    scheduler.scheduleAtFixedRate(this::syncDevices, discoveryDelay, discoveryInterval, TimeUnit.SECONDS);
  }

  private void startUpnpSniffer() {
    // The compare-and-set turns a second start without a stop into a logged no-op.
    if (running.compareAndSet(false, true)) {
      upnpDiscovery.setListener(new UpnpDiscovery.DeviceListener() {
        @Override
        public void onDeviceFound(Device device) {
          onCameraFound(device);
        }

        @Override
        public void onDeviceLost(Device device) {
          onCameraLost(device);
        }
      });
      upnpDiscovery.start();
    } else {
      Logger.warn(logTag, "startUpnpSniffer()::Already running");
    }
  }

  private void stopUpnpSniffer() {
    if (running.compareAndSet(true, false)) {
      upnpDiscovery.stop();
    } else {
      Logger.warn(logTag, "stopUpnpSniffer()::Not started");
    }
  }

  private SnifferCallback getListener() {
    return listener;
  }

  public void probeAddress(String address) {
    // The outcome arrives later through onDeviceDetected or onError, whether or not the sniffer is
    // running.
    requestDescription(address, 0);
  }

  public void start() {
    if (isRunning()) {
      // Restarting clears every known device, so cameras still present are reported found again
      // after the next sync.
      stop();
    }

    // The support checker is created only in setStateHolder, and every found camera goes
    // through it.
    if (accessTokenProvider == null) {
      notifyError(MobileSdkErrorFactory.withMessage(1, "Object that implements AccessTokenProvider interface is not set."), true);
      return;
    }

    // With Wi-Fi off nothing is started and running stays false.
    if (NetworkUtils.isWifiEnabled(context)) {
      startUpnpSniffer();
      startSyncTask();
    } else {
      notifyError(MobileSdkErrorFactory.withMessage(1, "The sniffer requires enabled WiFi to discover cameras."), true);
    }
  }

  public void stop() {
    // releaseResources runs even when the sniffer was not started.
    stopUpnpSniffer();
    releaseResources();
  }

  @Override
  public void setStateHolder(@NonNull AccessTokenProvider accessTokenProvider) {
    this.accessTokenProvider = accessTokenProvider;
    // getAccessToken is read once, when the checker is built; calling setStateHolder again builds
    // a new checker.
    supportChecker = new SupportChecker(baseUrl, accessTokenProvider.getAccessToken());
  }

  public List<Device> getDevices() {
    // A copy, so callers may hold or change the list without touching the sniffer's map.
    return new ArrayList<>(knownDevices.values());
  }

  public boolean isRunning() {
    return running.get();
  }

  // Tries the discovery ports one after another, then falls back to the alibi description.
  private void requestDescription(String address, int index) {
    // Example: indexes 0, 1 and 2 use the mapped ports for 80, 49152 and 1900; each failure moves
    // to the next index, and index 3 tries the alibi description on the UPnP port.
    if (index < discoveryPorts.length) {
      int port = discoveryPorts[index];
      String descriptionPath = "http://" + address + ":" + port;
      final String ipAddress = address;
      final int portIndex = index;
      DescriptionClient descriptionClient = new DescriptionRequest(descriptionPath, null, "application/xml");
      // Requests run on the io scheduler and are tracked in disposables, so stop cancels a probe
      // still in flight.
      disposables.add(descriptionClient.getApi().getDeviceDescription()
          .subscribeOn(Schedulers.io())
          .subscribe(description -> onDescriptionLoaded(ipAddress, description),
              throwable -> onDescriptionFailed(ipAddress, portIndex, throwable)));
    } else {
      String descriptionPath = "http://" + address + ":" + upnpPort;
      final String ipAddress = address;
      DescriptionClient descriptionClient = new DescriptionRequest(descriptionPath, null, "application/xml");
      // This is the last attempt; its failure ends the probe with error code 14.
      disposables.add(descriptionClient.getApi().getAlibiDeviceDescription()
          .subscribeOn(Schedulers.io())
          .subscribe(description -> onAlibiDescriptionLoaded(ipAddress, description),
              this::onAlibiDescriptionFailed));
    }
  }

  private void handleDescription(DeviceDescription description, String ipAddress) {
    String url = description.device.url;
    // Only the text before a slash after the last colon: a trailing slash or a path follows the
    // digits. A url without a port, such as a relative "/", leaves no digits and means port 80.
    String port = url.substring(url.lastIndexOf(':') + 1).split("/", -1)[0];

    Address address = new Address(ipAddress, !port.isEmpty() && TextUtils.isDigitsOnly(port) ? port : "80",
        NetworkUtils.formatMac(description.device.macAddress, ":"));

    DeviceDescription.DeviceDescriptionBody info = description.device;
    DeviceModelInfo model = new DeviceModelInfo(info.manufacturer, info.modelName);

    Device device = new Device(address, model, 0);
    // The probed device never enters currentDevices, so probes produce no found or lost events.
    disposables.add(supportChecker.isSupported(device)
        .subscribe(supported -> onSupportChecked(device, supported), this::onSupportCheckFailed));
  }

  private void onDescriptionLoaded(final String ipAddress, DeviceDescription description) throws Exception {
    handleDescription(description, ipAddress);
  }

  private void onDescriptionFailed(final String ipAddress, final int portIndex, Throwable throwable) throws Exception {
    Logger.error(logTag, "getUpnpDeviceDescription()::Failed", throwable);
    requestDescription(ipAddress, portIndex + 1);
  }

  private void onAlibiDescriptionLoaded(final String ipAddress, DeviceDescription description) throws Exception {
    handleDescription(description, ipAddress);
  }

  private void onAlibiDescriptionFailed(Throwable throwable) throws Exception {
    Logger.error(logTag, "getUpnpAlibiDeviceDescription()::Failed", throwable);
    notifyError(MobileSdkErrorFactory.fromCode(14), true);
  }

  private void onSupportChecked(final Device foundDevice, Boolean supported) throws Exception {
    if (supported) {
      notifyCameraSupported(foundDevice);
    } else {
      // An unsupported probed device is reported as code 3 under DEVICE_TYPES_A.
      notifyError(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(), 3,
          MobileSdkError.Product.CLOUDCAM.value(), MobileSdkError.Operation.DEVICE_TYPES_A.value(),
          "The device is not supported"), true);
    }
  }

  private void onSupportCheckFailed(Throwable error) throws Exception {
    Logger.error(logTag, "isDeviceSupported()::Failed", error);
    notifyError(MobileSdkErrorFactory.fromThrowable(error, MobileSdkError.Operation.DEVICE_TYPES_A.value(),
        MobileSdkError.Version.VERSION_2.value()), true);
  }

  private void onCameraSupportChecked(final Device cameraDevice, Boolean isSupported) throws Exception {
    if (!isSupported) {
      DeviceModelInfo modelInfo = cameraDevice.getModelInfo();
      Logger.warn(logTag, String.format("onCameraFound()::Unsupported device: [%s %s]", modelInfo.getManufacturer(),
          modelInfo.getModelName()));
      return;
    }

    String mac = cameraDevice.getAddress().getMac();

    // A device without a MAC cannot be keyed, so it never enters the sync windows.
    if (TextUtils.isEmpty(mac)) {
      Logger.warn(logTag, "onCameraFound()::Invalid MAC: " + mac);
      return;
    }

    // The normalized form is the key in every map, so one camera reported with different MAC
    // formatting counts once.
    String key = NetworkUtils.normalizeMac(mac);

    // Only the first sighting in a window is kept. The stored device has its MAC rewritten with
    // dashes and its host and port split by normalizeAddress.
    if (!currentDevices.containsKey(key)) {
      cameraDevice.getAddress().setMac(NetworkUtils.formatMac(key, "-"));
      normalizeAddress(cameraDevice);
      currentDevices.put(key, cameraDevice);
    }
  }

  private void onCameraLostChecked(final Device cameraDevice, Boolean isSupported) throws Exception {
    if (!isSupported) {
      DeviceModelInfo modelInfo = cameraDevice.getModelInfo();
      Logger.warn(logTag, String.format("onCameraLost()::Unsupported device: [%s %s]", modelInfo.getManufacturer(),
          modelInfo.getModelName()));
      return;
    }

    String mac = cameraDevice.getAddress().getMac();

    if (TextUtils.isEmpty(mac)) {
      Logger.warn(logTag, "onCameraLost()::Invalid MAC: " + mac);
      return;
    }

    // Normalized the same way as in onCameraSupportChecked, so the removal hits the same key.
    mac = NetworkUtils.normalizeMac(mac);
    currentDevices.remove(mac);
  }
}
