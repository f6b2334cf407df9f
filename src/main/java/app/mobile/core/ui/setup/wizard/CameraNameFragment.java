/*
 * Asks for a camera name, and once a valid name is submitted switches to an "adding" state. In
 * that state the message changes and the button is disabled. The adding flag lives on the
 * fragment, not the view, so a rebuilt view returns to that state. The name is emitted trimmed
 * through getResults.
 */
package app.mobile.core.ui.setup.wizard;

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
 * The name the new camera gets; while it is being added the step shows so and takes no new name.
 */
public class CameraNameFragment extends WizardStepFragment {

    private final PublishSubject<String> results = PublishSubject.create();
    /**
     * Once set, it is never cleared in this class, so the step stays in its adding state for this
     * instance's life.
     */
    private boolean adding;

    public Observable<String> getResults() {
        return results;
    }

    @Override
    public int getTitleRes() {
        return R.string.NameYourCamera;
    }

    @Override
    public int getStepCode() {
        return 5;
    }

    /**
     * Can be called before the view exists. It then only sets the flag, and onViewCreated applies
     * the state later. root comes from the base class.
     */
    public void showAddingProgress() {
        adding = true;
        if (root != null) {
            message(getString(R.string.AddingCamera));
            root.findViewById(R.id.wizard_step_button).setEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.NameYourCameraMessage));
        EditText name = view.findViewById(R.id.wizard_step_input);
        name.setVisibility(View.VISIBLE);
        name.setHint(R.string.CameraName);
        TextView error = view.findViewById(R.id.wizard_step_error);
        button(R.string.AddCamera, v -> {
            if (FormValidator.validate(getContext(), name, null, name, error, FormValidator.FieldType.NAME_FIELD, false, 1)) {
                // The button is disabled before the name is emitted, so a second tap can't submit
                // a name while subscribers react.
                showAddingProgress();
                results.onNext(name.getText().toString().trim());
            }
        });
        // This has to run after button(), so the wizard button exists when showAddingProgress
        // disables it.
        if (adding) {
            showAddingProgress();
        }
    }
}
