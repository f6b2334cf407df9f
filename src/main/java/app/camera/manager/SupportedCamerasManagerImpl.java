/*
 * Caches camera device-type metadata, wizard models and per-camera info from the wizard and camera
 * services. Type lookups first call ensureLoaded, which starts one asynchronous load when none is
 * running and no types are held. They then read whatever is cached at that moment, so calls made
 * before a load completes see empty results. A loaded list fills the type-id map, the listed-id
 * set and the default id, and the ConditionVariable is closed while a load runs and opened when it
 * ends. Wizard models and camera info are fetched on demand and cached after a successful
 * response.
 */
package app.camera.manager;

import android.os.ConditionVariable;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.norlenex.nubo.data.model.SupportedWizardModel;

import app.mobile.core.data.manager.contract.CameraInfoRepository;
import app.events.SupportedDeviceType;
import app.events.SupportedDeviceType.TypeInfo;
import app.events.SupportedDeviceType.TypeSettings;
import app.events.CameraInfo;
import app.api.camera.CameraService;
import app.api.wizard.WizardService;
import app.log.Logger;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupportedCamerasManagerImpl implements CameraInfoRepository {

    private static final String LOG_TAG = "SupportedCamerasManager";
    /**
     * Model string that isBrabeVoType compares against a type's model.
     */
    private static final String NUBO_CAM_TYPE = "BrabeVo";

    /**
     * Stays zero until a loaded type is marked default; destroy does not reset it.
     */
    private long defaultTypeId;

    private final List<SupportedWizardModel> supportedWizards = new ArrayList<>();
    private final LongSparseArray<CameraInfo> cameraInfoCache = new LongSparseArray<>();
    private final SparseArray<TypeInfo> typeInfoById = new SparseArray<>();
    private final List<SupportedDeviceType> supportedTypes = new ArrayList<>();
    private final WizardService wizardService;
    private final CameraService cameraService;

    /**
     * Filled on each successful load; loadSupportedTypes, destroy and reset do not empty it.
     */
    private Set<Integer> supportedTypeIds = new HashSet<>();
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Closed when a load starts and opened when it succeeds or fails.
     */
    private final ConditionVariable ready = new ConditionVariable();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SupportedCamerasManagerImpl(
            WizardService wizardService,
            CameraService cameraService
    ) {
        this.wizardService = wizardService;
        this.cameraService = cameraService;
    }

    private void loadSupportedTypes() {
        // compareAndSet lets only one caller start a load; concurrent refresh or lookup calls
        // return without making another request.
        if (loading.compareAndSet(false, true)) {
            ready.close();
            // Old entries are cleared before the request, so lookups made during the load find
            // nothing.
            typeInfoById.clear();
            supportedTypes.clear();
            // No schedulers are set, so callbacks run wherever the service's Single signals.
            disposables.add(wizardService.getSupportedDeviceTypes()
                    .subscribe(this::onSupportedTypesLoaded, this::onLoadError));
        }
    }

    /**
     * Returns at once while a load is in flight or once types are present. Loading is reset when
     * the load succeeds or fails, and by reset or destroy.
     */
    private void ensureLoaded() {
        if (loading.get()) {
            return;
        }
        if (!supportedTypes.isEmpty()) {
            return;
        }
        loadSupportedTypes();
    }

    private void onSupportedTypesLoaded(List<SupportedDeviceType> supportedDeviceTypes) throws Exception {
        // Example: type 3 is listed and default, and type 7 is not listed. typeInfoById then holds
        // 3 and 7, supportedTypeIds gains 3 and defaultTypeId becomes 3. If several types are
        // default, the last one wins.
        for (SupportedDeviceType deviceType : supportedDeviceTypes) {
            int typeId = deviceType.getTypeId();
            typeInfoById.put(typeId, deviceType.getTypeInfo());
            if (deviceType.isListed()) {
                supportedTypeIds.add(typeId);
            }
            if (deviceType.isDefault()) {
                defaultTypeId = typeId;
            }
        }
        supportedTypes.addAll(supportedDeviceTypes);
        // Loading is cleared only after the lists are filled, so ensureLoaded cannot start a
        // second load in between.
        loading.set(false);
        ready.open();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        Logger.error(LOG_TAG, "cacheSupportedCameras()::Failed: " + throwable.getMessage());
        // After a failure supportedTypes stays empty, so the next lookup starts another load.
        loading.set(false);
        ready.open();
    }

    @Override
    public Single<List<SupportedWizardModel>> getWizardModels() {
        // A non-empty cache is returned as the same list instance. An empty server result is never
        // cached, so each call asks again.
        if (!supportedWizards.isEmpty()) {
            return Single.just(supportedWizards);
        }

        return wizardService.getWizardModels()
                .onErrorReturnItem(Collections.emptyList())
                .map(list -> {
                    supportedWizards.clear();
                    supportedWizards.addAll(list);
                    return supportedWizards;
                });
    }

    @Override
    public Single<CameraInfo> getCameraInfo(long cameraId) {
        CameraInfo cached = cameraInfoCache.get(cameraId);
        if (cached != null) {
            return Single.just(cached);
        }
        // A failed request yields CameraInfo("", ""), which is not cached, so the next call for the
        // same id asks the server again.
        return cameraService.getCameraInfo(cameraId)
                .map(info -> {
                    cameraInfoCache.put(cameraId, info);
                    return info;
                })
                .onErrorReturnItem(new CameraInfo("", ""));
    }

    @Override
    public void destroy() {
        supportedWizards.clear();
        cameraInfoCache.clear();
        typeInfoById.clear();
        supportedTypes.clear();
        loading.set(false);
        ready.close();
        disposables.dispose();
    }

    @Override
    public void refresh() {
        loadSupportedTypes();
    }

    /**
     * Stores info without a request, so a later getCameraInfo for this id returns it.
     */
    public CameraInfo cacheCameraInfo(long cameraId, CameraInfo cameraInfo) {
        cameraInfoCache.put(cameraId, cameraInfo);
        return cameraInfo;
    }

    @Override
    public List<SupportedDeviceType> getSupportedTypes() {
        ensureLoaded();
        return supportedTypes;
    }

    @Override
    public String getTypeModel(int typeId) {
        ensureLoaded();
        TypeInfo typeInfo = typeInfoById.get(typeId);
        return typeInfo != null ? typeInfo.getModel() : "";
    }

    @Override
    public String getTypeName(int typeId) {
        ensureLoaded();
        TypeInfo typeInfo = typeInfoById.get(typeId);
        return typeInfo != null ? typeInfo.getName() : "";
    }

    @Override
    public boolean isTypeListed(int typeId) {
        ensureLoaded();
        // True only if a successful load included the type with isListed set.
        return supportedTypeIds.contains(typeId);
    }

    @Override
    public boolean isBrabeVoType(int typeId) {
        ensureLoaded();
        // getTypeModel returns "" for unknown ids, so unknown types give false.
        String model = getTypeModel(typeId);
        return model.equals(NUBO_CAM_TYPE);
    }

    @Override
    public boolean isDefaultType(int typeId) {
        ensureLoaded();
        // Until a default type is loaded defaultTypeId is 0, so typeId 0 reports as default.
        return typeId == defaultTypeId;
    }

    @Override
    public void reset() {
        // Cancels pending subscriptions but keeps the composite usable for later loads, which a
        // cancelled load no longer holds back.
        disposables.clear();
        loading.set(false);
    }

    @Override
    public Single<TypeSettings> getTypeSettings(int typeId) {
        ensureLoaded();

        // Linear search. An unknown id, or a list that is not loaded yet, yields an
        // IllegalArgumentException error Single.
        for (SupportedDeviceType deviceType : supportedTypes) {
            if (deviceType.getTypeId() == typeId) {
                return Single.just(deviceType.getSettings());
            }
        }

        return Single.error(new IllegalArgumentException("Wrong typeId::" + typeId));
    }
}
