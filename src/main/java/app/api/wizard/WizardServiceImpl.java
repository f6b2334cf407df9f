/*
 * Forwards both wizard lookups to a Retrofit proxy of WizardService built in the constructor. The
 * lists come back exactly as the proxy emits them, with no caching or filtering here.
 */
package app.api.wizard;

import com.norlenex.nubo.data.model.SupportedWizardModel;

import app.events.SupportedDeviceType;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class WizardServiceImpl implements WizardService {

    private final WizardService api;

    public WizardServiceImpl(Retrofit retrofit) {
        api = retrofit.create(WizardService.class);
    }

    @Override
    public Single<List<SupportedDeviceType>> getSupportedDeviceTypes() {
        return api.getSupportedDeviceTypes();
    }

    @Override
    public Single<List<SupportedWizardModel>> getWizardModels() {
        return api.getWizardModels();
    }
}
