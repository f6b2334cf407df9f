/*
 * Keeps a sorted local copy of the account's zones, fetched from the zone service by user id, and
 * pushes it to observers through a BehaviorSubject. observeZones emits a fresh fetch, then every
 * list the subject emits. Changes set needsRefresh and emit the cached list, and resolveZones
 * turns the first emission after that into a new network fetch. Create, rename, delete and camera
 * moves go to the service and call notifyZonesChanged on success or a true result. A failed fetch
 * falls back to the cached zones.
 */
package app.camera.manager;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.data.model.zone.Zone;

import app.log.Logger;
import app.zone.util.ZoneComparator;
import app.mobile.core.data.manager.contract.UserManager;
import app.api.zone.ZoneService;
import app.mobile.core.data.manager.contract.ZoneManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZoneManagerImpl implements ZoneManager {

    private static final String LOG_TAG = "ZoneManagerImpl";
    private static final String DEFAULT_ZONE_NAME = "Default Zone";

    private ZoneService zoneService;
    private UserManager userManager;

    /**
     * Ordered and deduplicated by ZoneComparator, so zones it treats as equal keep a single entry.
     */
    private final Set<Zone> zones = new TreeSet<>(new ZoneComparator());
    /**
     * Starts true. fetchZonesFromNetwork clears it, and refresh and every change set it.
     */
    private final AtomicBoolean needsRefresh = new AtomicBoolean(true);
    /**
     * Replays its latest list to each new subscriber.
     */
    private final Subject<List<Zone>> zonesSubject = BehaviorSubject.create();
    private final Object zoneLock = new Object();

    public ZoneManagerImpl(
            ZoneService zoneService,
            UserManager userManager
    ) {
        this.zoneService = zoneService;
        this.userManager = userManager;
    }

    @Override
    public Single<Long> createDefaultZone() {
        return createZoneByName(DEFAULT_ZONE_NAME);
    }

    @Override
    public Observable<List<Zone>> observeZones() {
        // fetchZonesFromNetwork runs when observeZones is called, not on subscribe, so
        // needsRefresh is cleared at that point. Each emitted list passes through resolveZones,
        // which either refetches or passes the list on.
        return zonesSubject.startWith(fetchZonesFromNetwork())
                .flatMap(this::resolveZones);
    }

    @Override
    public void destroy() {
        zones.clear();
        needsRefresh.set(true);
        // Completes observer streams; later onNext calls deliver nothing.
        zonesSubject.onComplete();
    }

    @Override
    public void notifyZonesChanged() {
        needsRefresh.set(true);
        // Emits the cached copy. Because needsRefresh is now set, each observer's resolveZones
        // replaces it with a fetch.
        zonesSubject.onNext(new ArrayList<>(zones));
    }

    @Override
    public void refresh() {
        needsRefresh.set(true);
    }

    @Override
    public void reset() {

    }

    @Override
    public List<Zone> getZones() {
        synchronized (zoneLock) {
            // Returns a copy taken under the lock, so callers cannot change the cache.
            return new ArrayList<>(zones);
        }
    }

    @Override
    public Single<Boolean> deleteZone(long zoneId) {
        return zoneService.deleteZone(zoneId)
                .flatMap(this::handleDeleteResult);
    }

    @Override
    public Single<Boolean> moveCamerasToZone(long zoneId, List<Long> cameraIds) {
        return zoneService.moveCameras(zoneId, cameraIds)
                .flatMap(moved -> onCamerasMoved(cameraIds, zoneId, moved));
    }

    private SingleSource onCamerasMoved(final List<Long> cameraIds, final long zoneId, Boolean moved) throws Exception {
        if (moved) {
            // Cameras' zones are updated locally only when the server reports success.
            M2Application.getManagers().getCameraManager().updateCamerasZone(cameraIds, zoneId);
            notifyZonesChanged();
        }
        return Single.just(moved);
    }

    @Override
    public Single<Long> createZoneByName(String name) {
        // Email and status are passed as null.
        return createZone(name, null, null);
    }

    @Override
    public Single<Long> createZone(String name, String email, String status) {
        return zoneService.createZone(name, email, status)
                .map(Zone::getId)
                .doOnSuccess(this::onZoneCreated);
    }

    @Override
    public Single<String> renameZone(long zoneId, String newName) {
        return zoneService.renameZone(zoneId, newName)
                .doOnSuccess(this::onZoneRenamed);
    }

    private List<Zone> storeZones(List<Zone> zones) {
        // Replacing the set and emitting happen under one lock, so getZones never sees a
        // half-filled set; the returned copy is taken after the lock is released.
        synchronized (zoneLock) {
            this.zones.clear();
            this.zones.addAll(zones);
            zonesSubject.onNext(new ArrayList<>(this.zones));
        }
        return new ArrayList<>(this.zones);
    }

    /**
     * Unlike storeZones, this does not emit to the subject.
     */
    private List<Zone> replaceZones(List<Zone> zones) throws Exception {
        synchronized (zoneLock) {
            this.zones.clear();
            this.zones.addAll(zones);
            return new ArrayList<>(this.zones);
        }
    }

    private void onZoneCreated(Long zoneId) throws Exception {
        notifyZonesChanged();
    }

    private void onZoneRenamed(final String zoneName) throws Exception {
        notifyZonesChanged();
    }

    private SingleSource handleDeleteResult(Boolean success) throws Exception {
        if (success) {
            notifyZonesChanged();
        }
        return Single.just(success);
    }

    private SingleSource<List<Zone>> requestZonesForEmptyCache(Integer accountId) throws Exception {
        return zoneService.getZones(accountId);
    }

    private SingleSource<List<Zone>> fallbackToCachedZones(Throwable t) throws Exception {
        Logger.warn(LOG_TAG, "getZonesFromNetwork()::Failed", t);
        // Falls back to the current cache, which is empty if nothing has been loaded.
        return Single.just(getZones());
    }

    private Observable<List<Zone>> fetchZonesFromNetwork() {
        // Cleared when the fetch is built, before anyone subscribes.
        needsRefresh.set(false);
        return userManager.getUserId()
                .flatMap(this::requestZonesForAccount)
                .onErrorResumeNext(this::fallbackToCachedZones)
                .map(this::storeZones)
                .toObservable();
    }

    @Override
    public void updateZone(Zone zone) {
        needsRefresh.set(true);
        // The copy is read without zoneLock.
        List<Zone> copy = new ArrayList<>(zones);
        // remove any zone with the same id
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (zone.getId().equals(copy.get(i).getId())) {
                copy.remove(i);
            }
        }
        // Example: the cache holds ids 1 and 2 and zone 2 is updated. The copy drops the old 2,
        // adds the new one, and the result is stored and emitted.
        copy.add(zone);
        storeZones(copy);
    }

    private ObservableSource resolveZones(List<Zone> zones) throws Exception {
        // getAndSet lets only one emission trigger the refetch. Later emissions pass the list on
        // until the flag is set again.
        if (needsRefresh.getAndSet(false)) {
            // The refetch's storeZones emits again through the subject. The flag is clear by then,
            // so that emission passes straight through.
            return fetchZonesFromNetwork();
        }
        return Observable.just(zones);
    }

    @Override
    public Single<List<Zone>> loadZones() {
        // Fetches only when the cache is empty, and the result replaces the cache without
        // notifying observers. A non-empty cache is returned even when needsRefresh is set.
        return zones.isEmpty()
                ? userManager.getUserId()
                .flatMap(this::requestZonesForEmptyCache)
                .map(this::replaceZones)
                : Single.just(getZones());
    }

    private SingleSource<List<Zone>> requestZonesForAccount(Integer accountId) throws Exception {
        return zoneService.getZones(accountId);
    }
}
