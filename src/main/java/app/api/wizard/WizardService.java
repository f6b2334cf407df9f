/*
 * Declares two GETs for the setup wizard: the supported device types and the wizard models, each
 * parsed into a list.
 */
package app.api.wizard;

import com.norlenex.nubo.data.model.SupportedWizardModel;

import app.events.SupportedDeviceType;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;

public interface WizardService {

    @GET("devices/types")
    Single<List<SupportedDeviceType>> getSupportedDeviceTypes();

    @GET("wizard/models")
    Single<List<SupportedWizardModel>> getWizardModels();
}
