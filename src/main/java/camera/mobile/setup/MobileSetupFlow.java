/*
 * Runs a fixed sequence of camera setup calls against a CameraServiceApi and emits the collected
 * CameraSetupState. startSetup chains the steps with andThen, so each step starts only after the
 * previous one completes. A failure in firmware, device, registration, put-mobile or mobile fetch
 * ends the chain with a MobileSdkError tagged with that step's operation, while activation and SIM
 * card failures are absorbed. The steps share the setupState builder and the progress counter:
 * firmware, device, SIM card and mobile data are stored as they arrive, and the last two steps
 * read the stored SIM card and mobile to pick a connection state.
 */
package camera.mobile.setup;

import androidx.annotation.NonNull;

import com.cameramanager.mobile_sdk.camera_core.error.MobileSdkError;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.Mobile;
import com.cameramanager.mobile_sdk.nubo.network.api.camera.model.SimCard;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import retrofit2.HttpException;

import sdk.camera.impl.common.error.MobileSdkErrorFactory;
import sdk.camera.impl.nubo.api.camera.ConnectionConfig;
import sdk.camera.impl.nubo.api.camera.rest.model.DeviceInfo;
import sdk.camera.impl.nubo.api.camera.rest.model.FirmwareInfo;
import sdk.camera.impl.nubo.api.camera.rest.model.RegisterRequest;
import sdk.camera.impl.nubo.api.camera.rest.service.CameraServiceApi;
import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import sdk.camera.impl.nubo.setup.mobile.flow.check.MobileStateChecker;
import sdk.camera.impl.nubo.setup.mobile.state.CameraSetupState;
import sdk.camera.impl.nubo.setup.progress.SetupProgressListener;

public class MobileSetupFlow implements MobileSetupStep {

  /**
   * Minimum firmware version; isFirmwareOutdated compares the camera's version against it level by
   * level.
   */
  private static final String targetVersion = "19.2.1";

  /**
   * Mobile states, matched case-insensitively, that isValidSimState treats as having no usable
   * SIM.
   */
  private static final String errorState = "error";
  private static final String noSimCardState = "no sim card";

  private static final int defaultRetries = 10;

  private static final long defaultRetryDelay = 1000;

  private static final int deviceRetries = 10;
  private static final long deviceRetryDelay = 1000;

  /**
   * Used by activateCamera; the register call itself has no RetryPolicy.
   */
  private static final int registerRetries = 3;
  private static final long registerRetryDelay = 1000;

  private static final int putMobileRetries = 20;
  private static final long putMobileRetryDelay = 1000;

  /**
   * Used only by the SIM card request, whose retry test also stops on a 404.
   */
  private static final int unlimitedRetries = -1;
  private static final long pinRetryDelay = 5000;

  private static final int mobileRetries = 10;
  private static final long mobileRetryDelay = 1000;

  /**
   * Seven steps report progress, so after the initial 0 each step adds 1/7, reaching 7/7 when the
   * mobile data is applied.
   */
  private static final float totalProgress = 7f;

  /**
   * Sentinels returned by fallbackSimCard; applyMobile recognizes noSimCard by identity, not by
   * content.
   */
  private static final SimCard noSimCard = new SimCard();
  private static final SimCard errorSimCard = new SimCard();

  private final ConnectionConfig connectionConfig;

  /**
   * Per-run state, replaced in startSetup; every step of a run writes into or reads from these.
   */
  private CameraSetupState.SetupStateBuilder setupState;
  private CameraServiceApi cameraService;
  private SetupProgressListener progressListener;
  private float progress;

  public MobileSetupFlow(ConnectionConfig connectionConfiguration) {
    this.connectionConfig = connectionConfiguration;
  }

  @Override
  public Single<CameraSetupState> startSetup(@NonNull CameraServiceApi cameraService, @NonNull SetupProgressListener progressListener) {
    this.cameraService = cameraService;
    this.progressListener = progressListener;
    setupState = new CameraSetupState.SetupStateBuilder();
    // Starting at -1 makes the first advance report exactly 0.
    progress = -1f;
    advanceProgress();
    // The SIM card step must come before the mobile step, because applyMobile and
    // checkSimCardState read the stored SIM card.
    return fetchFirmware()
        .andThen(fetchDevice())
        .andThen(registerCamera())
        .andThen(activateCamera())
        .andThen(putMobile())
        .andThen(fetchSimCard())
        .andThen(fetchMobile())
        .andThen(checkSimCardState())
        .andThen(Single.create(this::emitResult));
  }

  private void emitResult(SingleEmitter<CameraSetupState> singleEmitter) throws Exception {
    // This is the ninth advance; the cap in advanceProgress holds it at 7/7, so the listener
    // receives 1.0 again just before the state is emitted.
    advanceProgress();
    singleEmitter.onSuccess(setupState.build());
  }

  private Completable fetchFirmware() {
    // Errors left after the retries become GET_FIRMWARE errors; a firmware that is too old fails
    // the chain later, in checkFirmware.
    return cameraService.getFirmware()
        .retry(new RetryPolicy(defaultRetries, defaultRetryDelay))
        .onErrorResumeNext(throwable -> Single.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.GET_FIRMWARE.value(),
                MobileSdkError.Version.VERSION_1.value())
        ))
        .flatMapCompletable(this::checkFirmware);
  }

  private Completable fetchDevice() {
    return cameraService.getDevice()
        .retry(new RetryPolicy(deviceRetries, deviceRetryDelay))
        .onErrorResumeNext(throwable -> Single.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.DEVICE.value(),
                MobileSdkError.Version.VERSION_1.value())
        ))
        .flatMapCompletable(this::applyDevice);
  }

  private Completable registerCamera() {
    // Registration runs once; any error is wrapped as a REGISTER error and ends setup.
    return cameraService.register(new RegisterRequest(connectionConfig.getRegistrationUrl(),
            connectionConfig.getRegistrationCode()))
        .onErrorResumeNext(throwable -> Completable.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.REGISTER.value(),
                MobileSdkError.Version.VERSION_1.value())
        ))
        .doOnComplete(this::onRegistered);
  }

  private Completable activateCamera() {
    // onErrorComplete turns a failure left after the retries into completion, so setup continues
    // and doOnComplete still advances progress even when activation failed.
    return cameraService.activate(connectionConfig.getMobileConfig())
        .retry(new RetryPolicy(registerRetries, registerRetryDelay))
        .onErrorComplete()
        .doOnComplete(this::onActivated);
  }

  private Completable putMobile() {
    return cameraService.putMobile(new Mobile(true))
        .retry(new RetryPolicy(putMobileRetries, putMobileRetryDelay))
        .onErrorResumeNext(throwable -> Completable.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.PUT_MOBILE.value(),
                MobileSdkError.Version.VERSION_1.value())
        ))
        .doOnComplete(this::onMobilePut);
  }

  private Completable fetchMobile() {
    // Runs after fetchSimCard, so applyMobile can derive a preliminary connection state from the
    // SIM card already stored.
    return cameraService.getMobile()
        .retry(new RetryPolicy(mobileRetries, mobileRetryDelay))
        .onErrorResumeNext(throwable -> Single.error(
            MobileSdkErrorFactory.fromThrowable(throwable, MobileSdkError.Operation.GET_MOBILE.value(),
                MobileSdkError.Version.VERSION_1.value())
        ))
        .flatMapCompletable(this::applyMobile);
  }

  private Completable checkSimCardState() {
    // Adds no progress; it only sets the final connection state before emitResult.
    return Completable.create(this::evaluateMobileState);
  }

  private Completable fetchSimCard() {
    // This step never fails the setup: a 404 maps to noSimCard and any other error left after the
    // retries maps to errorSimCard, both stored like a real card.
    return cameraService.getSimCard()
        .retry(new RetryPolicy(unlimitedRetries, pinRetryDelay) {
          // A 404 answer is final, so it is not retried.
          @Override
          public boolean test(Integer retryCount, Throwable throwable) throws Exception {
            return !isHttpNotFound(throwable) && super.test(retryCount, throwable);
          }
        })
        .onErrorReturn(this::fallbackSimCard)
        .flatMapCompletable(this::applySimCard);
  }

  private SimCard fallbackSimCard(Throwable throwable) throws Exception {
    // Example: an HttpException with code 404 yields noSimCard; a timeout or a 500 answer yields
    // errorSimCard.
    return isHttpNotFound(throwable) ? noSimCard : errorSimCard;
  }

  private CompletableSource applySimCard(SimCard simCard) throws Exception {
    setupState.setSimCard(simCard);
    advanceProgress();
    return Completable.complete();
  }

  private CompletableSource applyDevice(DeviceInfo deviceInfo) throws Exception {
    setupState.setDevice(deviceInfo);
    advanceProgress();
    return Completable.complete();
  }

  private CompletableSource applyMobile(Mobile mobile) throws Exception {
    setupState.setMobile(mobile);
    advanceProgress();
    SimCard simCard = setupState.getSimCard();
    // Identity check: only the noSimCard sentinel or a missing card gives state 0 here;
    // errorSimCard falls to the else branch and is judged by its state.
    if (simCard == null || simCard == noSimCard) {
      setupState.setConnectionState(0);
    } else {
      String state = simCard.getState();
      // Other SIM states leave the connection state unset here; checkSimCardState sets it in every
      // case afterwards.
      if ("PinRequired".equals(state)) {
        setupState.setConnectionState(2);
      }
    }
    return Completable.complete();
  }

  private CompletableSource checkFirmware(FirmwareInfo info) throws Exception {
    // An outdated firmware is not stored and fails the chain with code 6 under GET_FIRMWARE, so no
    // later step runs.
    if (isFirmwareOutdated(info.getVersion())) {
      return Completable.error(MobileSdkErrorFactory.create(MobileSdkError.Version.VERSION_2.value(), 6,
          MobileSdkError.Product.BRABEVO.value(), MobileSdkError.Operation.GET_FIRMWARE.value(), String.format(
          "The firmware of the camera is %s, which is lower than the target version: %s",
          info.getVersion(), targetVersion)));
    }
    setupState.setFirmware(info);
    advanceProgress();
    return Completable.complete();
  }

  private void evaluateMobileState(CompletableEmitter emitter) throws Exception {
    // The SIM card is not null here, since fetchSimCard stores either a card or a sentinel in
    // every outcome. PinRequired takes priority over any mobile state.
    String simState = setupState.getSimCard().getState();
    if ("PinRequired".equals(simState)) {
      setupState.setConnectionState(2);
      emitter.onComplete();
      return;
    }

    Mobile mobile = setupState.getMobile();
    // A null mobile state passes isValidSimState, because equalsIgnoreCase(null) is false. A state
    // such as "No SIM Card" gives 0, and any other state goes on to MobileStateChecker for 3 or 1.
    if (mobile == null || !isValidSimState(mobile.getState())) {
      setupState.setConnectionState(0);
      emitter.onComplete();
    } else if (isMobileSupported(mobile)) {
      setupState.setConnectionState(3);
      emitter.onComplete();
    } else {
      setupState.setConnectionState(1);
      emitter.onComplete();
    }
  }

  private Boolean isMobileSupported(Mobile mobile) {
    // Judged against the same mobile configuration that activateCamera sent to the camera.
    return new MobileStateChecker(mobile, connectionConfig.getMobileConfig()).isSupported();
  }

  private boolean isValidSimState(String state) {
    return !errorState.equalsIgnoreCase(state) && !noSimCardState.equalsIgnoreCase(state);
  }

  private boolean isFirmwareOutdated(String firmwareVersion) {
    boolean ret = false;
    // Example: "19.1.9" against "19.2.1" compares 19 with 19, then 1 with 2, and returns true at
    // the second level.
    String[] currLevels = firmwareVersion.split("\\.");
    String[] targetLevels = targetVersion.split("\\.");
    // Only the shared levels are compared, so "19.2" against "19.2.1" counts as equal and is not
    // outdated.
    int level = Math.min(currLevels.length, targetLevels.length);

    for (int i = 0; i < level; i++) {
      // Numeric levels are compared as numbers, anything else as text.
      int comparison = currLevels[i].matches("\\d{1,9}") && targetLevels[i].matches("\\d{1,9}")
          ? Integer.compare(Integer.parseInt(currLevels[i]), Integer.parseInt(targetLevels[i]))
          : currLevels[i].compareTo(targetLevels[i]);
      if (comparison < 0) {
        ret = true;
        break;
      } else if (comparison > 0) {
        // The first differing level decides; equal levels move on to the next one.
        break;
      }
    }

    return ret;
  }

  private boolean isHttpNotFound(Throwable throwable) {
    // Only a Retrofit HttpException carries a status code; any other throwable, such as a network
    // failure, gives false.
    if (throwable instanceof HttpException) {
      HttpException exception = ((HttpException) throwable);
      if (exception.code() == 404) {
        return true;
      }
    }
    return false;
  }

  private void onMobilePut() throws Exception {
    advanceProgress();
  }

  private void onRegistered() throws Exception {
    advanceProgress();
  }

  private void onActivated() throws Exception {
    advanceProgress();
  }

  // Reports the next step as a fraction of totalProgress, capped at 1.
  private void advanceProgress() {
    progress++;
    if (progress > totalProgress) {
      progress = totalProgress;
    }
    progressListener.onProgress(progress / totalProgress);
  }
}
