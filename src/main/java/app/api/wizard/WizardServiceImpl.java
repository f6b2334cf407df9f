package app.api.wizard;

import retrofit2.Retrofit;

public class WizardServiceImpl implements WizardService {

    public WizardServiceImpl(Retrofit retrofit) {
    }
}
