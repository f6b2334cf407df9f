/*
 * Wizard step that shows a name field and emits the trimmed zone name when Next is pressed and the
 * form validator accepts the field as a name. An invalid entry emits nothing; the error label is
 * passed to the validator.
 */
package shared.mobile.app.ui.zone.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenex.nubo.R;

import app.common.core.ui.setup.wizard.WizardStepFragment;
import app.device.FormValidator;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The zone wizard's name step: a zone needs a name before it is created.
 */
public class ZoneNamePresenter extends WizardStepFragment {

    private final PublishSubject<String> zoneNameEntered = PublishSubject.create();

    public static ZoneNamePresenter newInstance(boolean backEnabled) {
        ZoneNamePresenter presenter = new ZoneNamePresenter();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BACK_ENABLED, backEnabled);
        presenter.setArguments(args);
        return presenter;
    }

    public Observable<String> zoneNameEntered() {
        return zoneNameEntered;
    }

    @Override
    public int getTitleRes() {
        return R.string.NewZone;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.NameYourZone));
        // The input and error views come from the shared step layout; the input is made visible
        // only for this step.
        EditText name = view.findViewById(R.id.wizard_step_input);
        name.setVisibility(View.VISIBLE);
        name.setHint(R.string.ZoneName);
        TextView error = view.findViewById(R.id.wizard_step_error);
        button(R.string.Next, v -> {
            if (FormValidator.validate(getContext(), name, null, name, error, FormValidator.FieldType.NAME_FIELD, false, 1)) {
                // Trimming happens after validation, so "  Attic " goes on as "Attic".
                zoneNameEntered.onNext(name.getText().toString().trim());
            }
        });
    }
}
