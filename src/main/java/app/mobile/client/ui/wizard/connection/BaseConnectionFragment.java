package app.mobile.client.ui.wizard.connection;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A step of a camera's setup over its hotspot; it moves the setup on through its host.
 */
public abstract class BaseConnectionFragment extends Fragment {

    /**
     * The host of the setup's steps: shows the step with this number.
     */
    public interface StepNavigator {

        void navigateTo(int step);
    }

    protected StepNavigator navigator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = (StepNavigator) context;
    }
}
