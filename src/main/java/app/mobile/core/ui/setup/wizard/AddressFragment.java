/*
 * Shows two inputs, a host and a label, plus an option to view supported models. It reports the
 * user's choice through two subjects. The host is checked by FormValidator before an Address is
 * built from the trimmed texts and emitted. Callers must subscribe before the user taps, since the
 * subjects do not replay.
 */
package app.mobile.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;
import app.device.FormValidator;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The camera's IP address (and a label for it), or a look at the supported models.
 */
public class AddressFragment extends WizardStepFragment {

    /**
     * Both subjects emit only on the main thread, from click handlers. Subscribers that arrive
     * late miss earlier taps.
     */
    private final PublishSubject<Address> addressSubmitted = PublishSubject.create();
    private final PublishSubject<Boolean> modelsRequested = PublishSubject.create();

    public Observable<Address> getAddressSubmitted() {
        return addressSubmitted;
    }

    public Observable<Boolean> getModelsRequested() {
        return modelsRequested;
    }

    @Override
    public int getTitleRes() {
        return R.string.EnterIpAddress;
    }

    @Override
    public int getStepCode() {
        return 3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.EnterIpAddressMessage));
        EditText host = view.findViewById(R.id.wizard_step_input);
        host.setVisibility(View.VISIBLE);
        host.setHint(R.string.IpAddress);
        EditText label = view.findViewById(R.id.wizard_step_second_input);
        label.setVisibility(View.VISIBLE);
        label.setHint(R.string.CameraLabel);
        TextView error = view.findViewById(R.id.wizard_step_error);
        // The value true carries no meaning beyond "the models were asked for".
        addOption(getString(R.string.SupportedModels), v -> modelsRequested.onNext(true));
        button(R.string.Next, v -> {
            // Only the host field is validated. The label may be empty and is still set on the
            // Address.
            if (FormValidator.validate(getContext(), host, null, host, error, FormValidator.FieldType.NAME_FIELD, false, 1)) {
                Address address = new Address(host.getText().toString().trim(), "", "");
                address.setLabel(label.getText().toString().trim());
                addressSubmitted.onNext(address);
            }
        });
    }
}
