package app.common.core.ui.setup.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlenex.nubo.R;

/**
 * One step of a setup wizard, shown in WizardActivity's container: the wizard's toolbar shows its
 * title and its back and cancel buttons. The steps share one plain layout (message, input, error,
 * a list of options and a button) and show the parts they use.
 */
public abstract class WizardStepFragment extends Fragment {

    protected static final String ARG_BACK_ENABLED = "BACK_ENABLED";

    protected View root;

    public String getTitle() {
        return "";
    }

    public int getTitleRes() {
        return 0;
    }

    public boolean isGoBackEnabled() {
        return getArguments() == null || getArguments().getBoolean(ARG_BACK_ENABLED, true);
    }

    public boolean isCancelEnabled() {
        return false;
    }

    /**
     * What the wizard's header action does on this step; nothing by default.
     */
    public void runAction() {
    }

    /**
     * The camera wizard's code for this step (see WizardCameraActivity.restoreStep).
     */
    public int getStepCode() {
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_wizard_step, container, false);
        return root;
    }

    protected TextView message(CharSequence text) {
        TextView message = root.findViewById(R.id.wizard_step_message);
        message.setText(text);
        return message;
    }

    protected Button button(int text, View.OnClickListener listener) {
        Button button = root.findViewById(R.id.wizard_step_button);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        return button;
    }

    protected Button addOption(CharSequence text, View.OnClickListener listener) {
        Button option = new Button(getContext());
        option.setText(text);
        option.setAllCaps(false);
        option.setOnClickListener(listener);
        ((LinearLayout) root.findViewById(R.id.wizard_step_options)).addView(option);
        return option;
    }

    protected void clearOptions() {
        ((LinearLayout) root.findViewById(R.id.wizard_step_options)).removeAllViews();
    }
}
