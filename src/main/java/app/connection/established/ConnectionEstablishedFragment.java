/*
 * Shows the step confirming the connection was made. Its continue button sends the setup wizard
 * either to troubleshooting or to network setup, depending on a flag passed at creation.
 */
package app.connection.established;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.setup.SetupActivity;

import app.mobile.client.ui.wizard.connection.BaseConnectionFragment;

public class ConnectionEstablishedFragment extends BaseConnectionFragment {

    private static final String ARG_TROUBLESHOOT_NEEDED = "troubleshootNeeded";

    private void navigateToScreen(final int direction, View view) {
        // Only the direction reaches the navigator; the clicked view is passed in but not read.
        navigator.navigateTo(direction);
    }

    /**
     * Stores the flag in the fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static ConnectionEstablishedFragment newInstance(boolean troubleshootNeeded) {
        ConnectionEstablishedFragment fragment = new ConnectionEstablishedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TROUBLESHOOT_NEEDED, troubleshootNeeded);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_established, container, false);

        // Needs arguments set by newInstance; a fragment built another way has null arguments
        // here.
        boolean troubleshootNeeded = getArguments().getBoolean(ARG_TROUBLESHOOT_NEEDED);

        // For example, newInstance(true) leads to STEP_TROUBLESHOOT and newInstance(false) leads
        // to STEP_NETWORK.
        int direction = troubleshootNeeded ? SetupActivity.STEP_TROUBLESHOOT : SetupActivity.STEP_NETWORK;

        view.findViewById(R.id.continue_button).setOnClickListener(clickedView -> navigateToScreen(direction, clickedView));

        return view;
    }
}
