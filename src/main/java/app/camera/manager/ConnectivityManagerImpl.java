/*
 * Keeps a per-camera cache of WiFi, mobile and SIM card status fetched through CameraService and
 * pushes each new value to per-camera subjects. Each refresh method works the same way. It makes
 * sure the camera has a single-permit semaphore, takes the permit and skips the call when the
 * relevant cached state is Unsupported. Otherwise it subscribes to the service call. The success
 * handler stores the value, notifies observers and releases the permit; the error handler logs and
 * releases it. A 404 on the WiFi or SIM call becomes a fixed Unsupported status or the no-SIM card
 * instead of an error. The fetch methods skip the semaphore and retry, and only cache and notify
 * on success.
 */
package app.camera.manager;

import android.util.LongSparseArray;

import com.norlenex.nubo.data.model.WifiStatus;

import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import app.main.core.camera.manager.contract.CameraStatusManager;
import app.main.core.camera.events.state.MobileStatusState;
import app.main.core.camera.events.state.WifiConnectionState;
import app.main.core.camera.events.sim.SimCard;
import app.events.MobileStatus;
import app.api.camera.CameraService;
import app.log.Logger;
import app.events.model.bus.EventBus;
import app.main.core.data.event.SimCardUpdateEvent;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.Semaphore;

import retrofit2.HttpException;

public class ConnectivityManagerImpl implements CameraStatusManager {

    private static final String LOG_TAG = "ConnectivityManagerImpl";

    /**
     * Both values are handed to every RetryPolicy in the three refresh chains; the fetch methods
     * use no retry at all.
     */
    private static final int RETRY_COUNT = 2;
    private static final long RETRY_DELAY_MS = 500;
    /**
     * A 404 on the WiFi call stores UNSUPPORTED_WIFI_STATUS, which makes later refreshWifiStatus
     * calls return early. UNKNOWN_WIFI_STATUS is what getWifiStatus returns when nothing is
     * cached.
     */
    private static final WifiStatus UNKNOWN_WIFI_STATUS = new WifiStatus(WifiConnectionState.Unknown);
    private static final WifiStatus UNSUPPORTED_WIFI_STATUS = new WifiStatus(WifiConnectionState.Unsupported);

    /**
     * UNKNOWN_MOBILE_STATUS is the default from getCachedMobileStatus, so that getter never
     * returns null.
     */
    private static final MobileStatus UNKNOWN_MOBILE_STATUS = new MobileStatus(MobileStatusState.Unknown);
    private static final MobileStatus UNSUPPORTED_MOBILE_STATUS = new MobileStatus(MobileStatusState.Unsupported);

    /**
     * A 404 on the SIM card call becomes this card, so observers and the event bus receive a value
     * rather than an error.
     */
    private static final SimCard NO_SIM_CARD = new SimCard("No SIM Card");

    /**
     * Last known values keyed by camera id; the refresh methods read them to decide whether to
     * skip a request.
     */
    private final LongSparseArray<WifiStatus> wifiStatuses = new LongSparseArray<>();

    private final LongSparseArray<MobileStatus> mobileStatuses = new LongSparseArray<>();

    private final LongSparseArray<SimCard> simCards = new LongSparseArray<>();

    /**
     * Subjects are created lazily by the observe methods. WiFi uses a BehaviorSubject, so a late
     * subscriber still gets the last pushed status. Mobile and SIM use PublishSubject, so a
     * subscriber only sees values pushed after it subscribed.
     */
    private final LongSparseArray<Subject<WifiStatus>> wifiStatusSubjects = new LongSparseArray<>();

    private final LongSparseArray<Subject<MobileStatus>> mobileStatusSubjects = new LongSparseArray<>();

    private final LongSparseArray<Subject<SimCard>> simCardSubjects = new LongSparseArray<>();

    // One single-permit semaphore per camera keeps only one update request in flight.
    private final LongSparseArray<Semaphore> wifiSemaphores = new LongSparseArray<>();

    private final LongSparseArray<Semaphore> mobileSemaphores = new LongSparseArray<>();

    private final LongSparseArray<Semaphore> simSemaphores = new LongSparseArray<>();

    /**
     * Guards only the three semaphore maps; the value and subject maps are read and written
     * without it.
     */
    private final Object lock = new Object();

    /**
     * Holds every refresh subscription so the clear methods can cancel calls still in flight.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final CameraService cameraService;

    public ConnectivityManagerImpl(CameraService cameraService) {
        this.cameraService = cameraService;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void clearCache() {
        wifiStatuses.clear();
        mobileStatuses.clear();
        simCards.clear();

        // Observers holding an old subject stop receiving values, because the next observe or
        // notify looks up the emptied map and finds a new subject or none.
        wifiStatusSubjects.clear();
        mobileStatusSubjects.clear();
        simCardSubjects.clear();

        synchronized (lock) {
            wifiSemaphores.clear();
            mobileSemaphores.clear();
            simSemaphores.clear();
        }

        // clear(), not dispose(), so the container takes the requests of later refreshes.
        disposables.clear();
    }

    @Override
    public void clearPendingRequests() {
        disposables.clear();

        // Cancelled requests never reach their handlers, so their permits are never released.
        // Dropping the semaphores lets the next refresh create a fresh permit instead of being
        // refused forever.
        synchronized (lock) {
            wifiSemaphores.clear();
            mobileSemaphores.clear();
            simSemaphores.clear();
        }
    }

    @Override
    public void refreshSimCard(final long cameraId) {
        // The semaphore must exist before the acquire, because tryAcquireSimSemaphore returns
        // false for a missing entry and that would read as "already requested".
        createSimSemaphore(cameraId);

        if (!tryAcquireSimSemaphore(cameraId)) {
            Logger.warn(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") Sim Card update already requested");
            return;
        }

        MobileStatus mobileStatus = mobileStatuses.get(cameraId);

        // The SIM request is skipped when the cached mobile status is Unsupported. The permit is
        // released here because no subscription exists to release it.
        if (mobileStatus != null && mobileStatus.getState() == MobileStatusState.Unsupported) {
            Logger.warn(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") Sim Card is unsupported");
            releaseSimSemaphore(cameraId);
            return;
        }

        SimCard simCard = simCards.get(cameraId);

        Logger.debug(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") cached SimCard status = " + (simCard != null ? simCard.getStatus() : "null"));

        // The fallback sits before retry, so a 404 turns into NO_SIM_CARD and is never retried.
        // Other errors pass on to the RetryPolicy, and onSimCardError releases the permit if they
        // still fail.
        disposables.add(cameraService.getSimCard(cameraId)
            .onErrorResumeNext(this::fallbackToNoSimCard)
            .retry(new RetryPolicy(RETRY_COUNT, RETRY_DELAY_MS))
            .subscribe(card -> updateSimCardStatus(cameraId, card),
                e -> onSimCardError(cameraId, e)));
    }

    @Override
    public Observable<SimCard> observeSimCard(final long cameraId) {
        // Created on first call; later calls return the same instance until clearCache empties the
        // map.
        if (simCardSubjects.get(cameraId) == null) {
            simCardSubjects.put(cameraId, PublishSubject.create());
        }

        return simCardSubjects.get(cameraId);
    }

    @Override
    public void refreshMobileStatus(final long cameraId) {
        createMobileSemaphore(cameraId);

        if (!tryAcquireMobileSemaphore(cameraId)) {
            Logger.warn(LOG_TAG, "updateMobileStatus()::Camera(" + cameraId + ") Mobile update already requested");
            return;
        }

        MobileStatus mobileStatus = mobileStatuses.get(cameraId);

        if (mobileStatus != null && mobileStatus.getState() == MobileStatusState.Unsupported) {
            Logger.warn(LOG_TAG, "updateMobileStatus()::Camera(" + cameraId + ") Mobile is unsupported");
            releaseMobileSemaphore(cameraId);
            return;
        }

        Logger.debug(LOG_TAG, "updateMobileStatus()::Camera(" + cameraId + ") cached Mobile status = " + (mobileStatus != null ? mobileStatus.getState() : "null"));

        // Unlike WiFi and SIM there is no 404 fallback here. A 404 reaches onMobileStatusError and
        // leaves the cache unchanged.
        disposables.add(cameraService.getMobileStatus(cameraId)
            .retry(new RetryPolicy(RETRY_COUNT, RETRY_DELAY_MS))
            .subscribe(status -> updateMobileStatus(cameraId, status),
                e -> onMobileStatusError(cameraId, e)));
    }

    @Override
    public Single<MobileStatus> fetchMobileStatus(final long cameraId) {
        // The mapping step runs only when the caller's subscription succeeds. It caches and
        // notifies without touching the semaphore, so it can run alongside a refresh.
        return cameraService.getMobileStatus(cameraId)
            .map(status -> cacheMobileStatus(cameraId, status));
    }

    @Override
    public MobileStatus getCachedMobileStatus(long cameraId) {
        MobileStatus status = mobileStatuses.get(cameraId, UNKNOWN_MOBILE_STATUS);

        Logger.debug(LOG_TAG, "getCachedMobileStatus()::Camera(" + cameraId + ") cached Mobile status = " + status.getState());

        return status;
    }

    @Override
    public Observable<MobileStatus> observeMobileStatus(final long cameraId) {
        if (mobileStatusSubjects.get(cameraId) == null) {
            mobileStatusSubjects.put(cameraId, PublishSubject.create());
        }

        return mobileStatusSubjects.get(cameraId);
    }

    @Override
    public WifiStatus getWifiStatus(long cameraId) {
        // Never returns null: with no cached entry the shared UNKNOWN_WIFI_STATUS instance is
        // returned.
        WifiStatus status = wifiStatuses.get(cameraId, UNKNOWN_WIFI_STATUS);

        Logger.debug(LOG_TAG, "getCachedWifiStatus()::Camera(" + cameraId + ") cached WiFi status = " + status.getState());

        return status;
    }

    @Override
    public Observable<WifiStatus> observeWifiStatus(final long cameraId) {
        if (wifiStatusSubjects.get(cameraId) == null) {
            wifiStatusSubjects.put(cameraId, BehaviorSubject.create());
        }

        return wifiStatusSubjects.get(cameraId);
    }

    @Override
    public void refreshWifiStatus(final long cameraId) {
        createWifiSemaphore(cameraId);

        if (!tryAcquireWifiSemaphore(cameraId)) {
            Logger.warn(LOG_TAG, "updateWifiStatus()::Camera(" + cameraId + ") WiFi update already requested");
            return;
        }

        WifiStatus wifiStatus = wifiStatuses.get(cameraId);

        if (wifiStatus != null && wifiStatus.getState() == WifiConnectionState.Unsupported) {
            Logger.warn(LOG_TAG, "updateWifiStatus()::Camera(" + cameraId + ") WiFi is unsupported");
            releaseWifiSemaphore(cameraId);
            return;
        }

        Logger.debug(LOG_TAG, "updateWifiStatus()::Camera(" + cameraId + ") cached WiFi status = " + (wifiStatus != null ? wifiStatus.getState() : "null"));

        disposables.add(cameraService.getWifiStatus(cameraId)
            .onErrorResumeNext(this::fallbackToUnsupportedWifiStatus)
            .retry(new RetryPolicy(RETRY_COUNT, RETRY_DELAY_MS))
            .subscribe(status -> updateWifiStatus(cameraId, status),
                e -> onWifiStatusError(cameraId, e)));
    }

    @Override
    public Single<WifiStatus> fetchWifiStatus(final long cameraId) {
        return cameraService.getWifiStatus(cameraId)
            .map(status -> cacheWifiStatus(cameraId, status));
    }

    @Override
    public SimCard getCachedSimCard(long cameraId) {
        // Unlike the WiFi and mobile getters, this returns null when no card has been cached.
        SimCard simCard = simCards.get(cameraId);

        Logger.debug(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") cached SimCard status = " + (simCard != null ? simCard.getStatus() : "null"));

        return simCard;
    }

    @Override
    public void setNetworkId(final long cameraId, String networkId) {
        final WifiStatus wifiStatus = wifiStatuses.get(cameraId);

        // Mutates the cached object in place and notifies no one. It does nothing when nothing is
        // cached or the state is Unknown.
        if (wifiStatus != null && wifiStatus.getState() != WifiConnectionState.Unknown) {
            wifiStatus.setNetworkId(networkId);
        }
    }

    @Override
    public void resetWifiStatus(final long cameraId) {
        // Removing the entry first means the Unsupported check in refreshWifiStatus sees null. So
        // even a camera marked Unsupported is queried again.
        wifiStatuses.remove(cameraId);
        refreshWifiStatus(cameraId);
    }

    @Override
    public WifiStatus findWifiStatus(final long cameraId, String networkId) {
        final WifiStatus wifiStatus = wifiStatuses.get(cameraId);

        if (wifiStatus != null && wifiStatus.getConfiguration() != null) {
            // Returns the first configured network whose id equals networkId. It returns null when
            // there is no cached status, no configuration or no match; a null networkId never
            // matches.
            for (WifiStatus network : wifiStatus.getConfiguration()) {
                if (network.getNetworkId() != null && network.getNetworkId().equals(networkId)) {
                    return network;
                }
            }
        }
        return null;
    }

    private void createMobileSemaphore(long cameraId) {
        synchronized (lock) {
            // The lock makes check-and-put atomic, so two concurrent refreshes cannot install two
            // different semaphores for one camera.
            if (mobileSemaphores.get(cameraId) == null) {
                mobileSemaphores.put(cameraId, new Semaphore(1));
            }
        }
    }

    private void createSimSemaphore(long cameraId) {
        synchronized (lock) {
            if (simSemaphores.get(cameraId) == null) {
                simSemaphores.put(cameraId, new Semaphore(1));
            }
        }
    }

    private void createWifiSemaphore(long cameraId) {
        synchronized (lock) {
            if (wifiSemaphores.get(cameraId) == null) {
                wifiSemaphores.put(cameraId, new Semaphore(1));
            }
        }
    }

    private void notifyMobileStatus(long cameraId, MobileStatus status) {
        if (mobileStatusSubjects.get(cameraId) != null) {
            // With no subject yet (observe not called), the value is only cached and never
            // delivered to later subscribers.
            mobileStatusSubjects.get(cameraId).onNext(status);
        }
    }

    private void notifyWifiStatus(long cameraId, WifiStatus status) {
        if (wifiStatusSubjects.get(cameraId) != null) {
            wifiStatusSubjects.get(cameraId).onNext(status);
        }
    }

    private void releaseMobileSemaphore(long cameraId) {
        synchronized (lock) {
            // If the semaphore was cleared meanwhile, nothing is released; a new semaphore created
            // later is unaffected.
            if (mobileSemaphores.get(cameraId) != null) {
                mobileSemaphores.get(cameraId).release();
            }
        }
    }

    private void releaseSimSemaphore(long cameraId) {
        synchronized (lock) {
            if (simSemaphores.get(cameraId) != null) {
                simSemaphores.get(cameraId).release();
            }
        }
    }

    private void releaseWifiSemaphore(long cameraId) {
        synchronized (lock) {
            if (wifiSemaphores.get(cameraId) != null) {
                wifiSemaphores.get(cameraId).release();
            }
        }
    }

    private boolean tryAcquireMobileSemaphore(long cameraId) {
        synchronized (lock) {
            // tryAcquire does not block. It returns false while the permit is held, and the method
            // also returns false when no semaphore exists.
            if (mobileSemaphores.get(cameraId) != null) {
                return mobileSemaphores.get(cameraId).tryAcquire();
            }
        }

        return false;
    }

    private boolean tryAcquireSimSemaphore(long cameraId) {
        synchronized (lock) {
            if (simSemaphores.get(cameraId) != null) {
                return simSemaphores.get(cameraId).tryAcquire();
            }
        }

        return false;
    }

    private boolean tryAcquireWifiSemaphore(long cameraId) {
        synchronized (lock) {
            if (wifiSemaphores.get(cameraId) != null) {
                return wifiSemaphores.get(cameraId).tryAcquire();
            }
        }

        return false;
    }

    // A 404 from the camera means the feature is not supported.
    private boolean isUnsupported(Throwable e) {
        if (e instanceof HttpException) {
            HttpException response = (HttpException) e;

            int statusCode = response.code();

            Logger.warn(LOG_TAG, "isUnsupported()::Code = " + statusCode);

            // Only 404 counts as unsupported. Every other HTTP code and every non-HTTP error
            // returns false and is treated as a real failure.
            if (statusCode == 404) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetch-path variant: it caches and notifies like updateMobileStatus but leaves the semaphore
     * alone.
     */
    private MobileStatus cacheMobileStatus(final long cameraId, MobileStatus status) throws Exception {
        mobileStatuses.put(cameraId, status);
        notifyMobileStatus(cameraId, status);
        return status;
    }

    private WifiStatus cacheWifiStatus(final long cameraId, WifiStatus status) throws Exception {
        wifiStatuses.put(cameraId, status);
        notifyWifiStatus(cameraId, status);
        return status;
    }

    /**
     * The order is cache, notify, then release, so a refresh admitted right after the release
     * already sees the new cached value.
     */
    private void updateMobileStatus(final long cameraId, MobileStatus status) throws Exception {
        Logger.debug(LOG_TAG, "updateMobileStatus()::Camera(" + cameraId + ") fetched Mobile = " + status);

        mobileStatuses.put(cameraId, status);
        notifyMobileStatus(cameraId, status);
        releaseMobileSemaphore(cameraId);
    }

    private SingleSource<SimCard> fallbackToNoSimCard(Throwable e) throws Exception {
        if (isUnsupported(e)) {
            // This becomes the success value and reaches updateSimCardStatus; any other error is
            // re-emitted for retry.
            return Single.just(NO_SIM_CARD);
        } else {
            return Single.error(e);
        }
    }

    private void updateSimCardStatus(final long cameraId, SimCard simCard) throws Exception {
        Subject<SimCard> subject = simCardSubjects.get(cameraId);

        Logger.debug(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") fetched SimCard = " + simCard);

        simCards.put(cameraId, simCard);

        if (subject != null) {
            subject.onNext(simCard);
        }
        // Posted on every successful refresh, even when no subject exists for the camera.
        EventBus.BUS.post(new SimCardUpdateEvent(cameraId, simCard));

        releaseSimSemaphore(cameraId);
    }

    private void onSimCardError(final long cameraId, Throwable e) throws Exception {
        Logger.error(LOG_TAG, "updateSimCardStatus()::Camera(" + cameraId + ") Failed: " + e.getMessage());
        releaseSimSemaphore(cameraId);
    }

    private SingleSource<WifiStatus> fallbackToUnsupportedWifiStatus(Throwable e) throws Exception {
        if (isUnsupported(e)) {
            // For example, a 404 stores this Unsupported status, and every later refreshWifiStatus
            // returns early until resetWifiStatus or clearCache removes it.
            return Single.just(UNSUPPORTED_WIFI_STATUS);
        } else {
            return Single.error(e);
        }
    }

    private void updateWifiStatus(final long cameraId, WifiStatus status) throws Exception {
        Logger.debug(LOG_TAG, "updateWifiStatus()::Camera(" + cameraId + ") fetched WiFi = " + status);

        wifiStatuses.put(cameraId, status);

        notifyWifiStatus(cameraId, status);

        // Released last so the permit is only freed after the new status is visible in the cache.
        releaseWifiSemaphore(cameraId);
    }

    private void onWifiStatusError(final long cameraId, Throwable e) throws Exception {
        Logger.error(LOG_TAG, "updateWifiStatus()::Camera(" + cameraId + ") Failed: " + e.getMessage());
        // Error handlers leave the cached value as it was and only free the permit for the next
        // refresh.
        releaseWifiSemaphore(cameraId);
    }

    private void onMobileStatusError(final long cameraId, Throwable e) throws Exception {
        Logger.error(LOG_TAG, "updateMobileStatus()::Camera(" + cameraId + ") Failed: " + e.getMessage());
        releaseMobileSemaphore(cameraId);
    }
}
