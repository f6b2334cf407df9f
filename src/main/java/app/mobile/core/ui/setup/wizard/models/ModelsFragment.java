/*
 * Shows one wizard step that lists supported camera models. newInstance puts the list into the
 * fragment's arguments as a Serializable, and onViewCreated reads it back and adds one plain text
 * row per model to the options layout.
 */
package app.mobile.core.ui.setup.wizard.models;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.setup.cloud_camera.supported_models.DisplayCameraModel;

import app.common.core.ui.setup.wizard.WizardStepFragment;

import java.util.ArrayList;

/**
 * The camera models the wizard supports, under their group titles.
 */
public class ModelsFragment extends WizardStepFragment {

    private static final String ARG_MODELS = "MODELS";

    /**
     * The list is carried in the arguments bundle. The cast in onViewCreated expects this key to
     * hold an ArrayList of DisplayCameraModel, so build the fragment through this method.
     */
    public static ModelsFragment newInstance(ArrayList<DisplayCameraModel> models) {
        ModelsFragment fragment = new ModelsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODELS, models);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.SupportedModels;
    }

    @Override
    public int getStepCode() {
        return 4;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message(getString(R.string.SupportedModelsMessage));
        LinearLayout list = view.findViewById(R.id.wizard_step_options);
        for (DisplayCameraModel model : (ArrayList<DisplayCameraModel>) getArguments().getSerializable(ARG_MODELS)) {
            TextView row = new TextView(getContext());
            // Each row reads "Title: A, B": the model's title, a colon and a space, then its names
            // joined by comma and space. An empty names list leaves just "Title: ".
            row.setText(model.getTitle() + ": " + TextUtils.join(", ", model.getNames()));
            list.addView(row);
        }
    }
}
