/*
 * Contract for looking up camera types and camera details. The wizard models and a camera's info
 * load asynchronously as a Single, while type lookups by integer id answer synchronously.
 */
package app.mobile.core.data.manager.contract;

import com.norlenex.nubo.data.model.SupportedWizardModel;

import app.events.CameraInfo;
import app.events.SupportedDeviceType;

import io.reactivex.Single;

import java.util.List;

/**
 * The camera types the cloud supports, the wizard's models and each camera's model and firmware.
 */
public interface CameraInfoRepository {

    Single<List<SupportedWizardModel>> getWizardModels();

    Single<CameraInfo> getCameraInfo(long cameraId);

    void destroy();

    void refresh();

    List<SupportedDeviceType> getSupportedTypes();

    String getTypeModel(int typeId);

    String getTypeName(int typeId);

    boolean isTypeListed(int typeId);

    boolean isBrabeVoType(int typeId);

    boolean isDefaultType(int typeId);

    void reset();

    /**
     * Unlike the other type lookups, a type's settings come back asynchronously.
     */
    Single<SupportedDeviceType.TypeSettings> getTypeSettings(int typeId);
}
