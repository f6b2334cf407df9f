/*
 * Checks the connection-established setup step: Continue leads to the network choice, or to
 * troubleshooting when the intent's boolean is true. Each case launches its own SetupActivity and
 * reads its title.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.norlenex.nubo.feature.setup.SetupActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupStepsTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    private static String title(SetupActivity setup) {
        return ((TextView) setup.findViewById(R.id.setup_title)).getText().toString();
    }

    @Test
    public void connectionEstablishedContinuesToTheNetworkOrToTroubleshooting() {
        SetupActivity setup = (SetupActivity) AppRun.launch(
                SetupActivity.createConnectionIntent(RuntimeEnvironment.getApplication(), 3, false));
        Screens.click(setup, "Continue");
        // Screens.click idles after the tap, so the title can be read without waiting.
        assertEquals("Choose your camera's network", title(setup));

        SetupActivity troubleshoot = (SetupActivity) AppRun.launch(
                SetupActivity.createConnectionIntent(RuntimeEnvironment.getApplication(), 3, true));
        Screens.click(troubleshoot, "Continue");
        assertEquals("Troubleshooting", title(troubleshoot));
    }
}
