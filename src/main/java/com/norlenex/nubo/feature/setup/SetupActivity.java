package com.norlenex.nubo.feature.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;

import app.connection.established.ConnectionEstablishedFragment;
import app.mobile.client.ui.wizard.connection.BaseConnectionFragment;

/**
 * Hosts the steps of a Nubo camera's setup over its hotspot, each under its number: 3 the
 * connection is established, 4 troubleshooting, 7 the camera's network, 8 the SIM's PIN, 9 the
 * SIM's APN. It opens on the step it is started with.
 */
public class SetupActivity extends BaseTrackedActivity implements BaseConnectionFragment.StepNavigator {

    public static final int STEP_CONNECTION_ESTABLISHED = 3;
    public static final int STEP_TROUBLESHOOT = 4;
    public static final int STEP_NETWORK = 7;
    public static final int STEP_SIM_PIN = 8;
    public static final int STEP_SIM_APN = 9;

    private static final String EXTRA_STEP = "SETUP_STEP";
    private static final String EXTRA_CAMERA_ID = "CAMERA_ID";
    private static final String EXTRA_TROUBLESHOOT = "TROUBLESHOOT";

    public static Intent createIntent(Context context, int step, long cameraId) {
        return new Intent(context, SetupActivity.class).putExtra(EXTRA_STEP, step).putExtra(EXTRA_CAMERA_ID, cameraId);
    }

    /**
     * The connection step, which goes on to troubleshooting when that is what the setup is for.
     */
    public static Intent createConnectionIntent(Context context, long cameraId, boolean troubleshoot) {
        return createIntent(context, STEP_CONNECTION_ESTABLISHED, cameraId).putExtra(EXTRA_TROUBLESHOOT, troubleshoot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        navigateTo(getIntent().getIntExtra(EXTRA_STEP, STEP_CONNECTION_ESTABLISHED));
    }

    @Override
    public void navigateTo(int step) {
        TextView title = findViewById(R.id.setup_title);
        switch (step) {
            case STEP_CONNECTION_ESTABLISHED:
                title.setText(R.string.setup_connection_established);
                showStep(ConnectionEstablishedFragment.newInstance(getIntent().getBooleanExtra(EXTRA_TROUBLESHOOT, false)));
                break;
            case STEP_TROUBLESHOOT:
                title.setText(R.string.setup_troubleshoot);
                break;
            case STEP_NETWORK:
                title.setText(R.string.setup_network);
                break;
            case STEP_SIM_PIN:
                title.setText(R.string.setup_sim_pin);
                break;
            case STEP_SIM_APN:
                title.setText(R.string.setup_sim_apn);
                break;
            default:
                break;
        }
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.setup_step, fragment).commitNow();
    }
}
