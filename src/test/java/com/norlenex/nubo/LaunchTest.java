/*
 * Robolectric tests of app launch against a local server started once per class. The first test
 * checks that a launch without a login goes from the animated splash to the welcome screen without
 * a token request. The second test checks that a logged-in launch, while the server is down, ends
 * on the no-internet screen, and that its refresh button then goes through the splash to the
 * dashboard.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.norlenex.nubo.feature.nointernet.NoInternetActivity;
import com.norlenex.nubo.feature.splash.SplashActivity;
import com.norlenex.nubo.feature.welcome.WelcomeActivity;
import com.norlenex.nubo.feature.zones.activity.ZonesDashboardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Test
    public void freshInstallGoesFromSplashToWelcome() {
        // The token-request count is taken first, so the last assertion shows that the splash
        // asked for no token.
        int tokenRequests = AppRun.server.requestCount("/rest/v2.2/oauth/token");
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof SplashActivity);
        ImageView animation = splash.findViewById(R.id.activity_splash_animation_view);
        assertTrue(animation.getDrawable() instanceof AnimationDrawable);

        Activity welcome = AppRun.next();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_button).getVisibility());
        assertNotNull(welcome.findViewById(R.id.eagle_eye_logo));
        assertEquals(tokenRequests, AppRun.server.requestCount("/rest/v2.2/oauth/token"));
    }

    @Test
    public void unreachableCloudAtStartGetsOnOnceItAnswers() {
        SignInTest.loginToDashboard();
        // The server is stopped after login, so the launch that follows cannot reach it.
        AppRun.server.shutdown();
        AppRun.launch();
        Activity noInternet = AppRun.next();
        assertTrue(noInternet instanceof NoInternetActivity);
        // The server is restarted before refresh is pressed, so the splash that follows gets
        // through to the dashboard with the kept login.
        AppRun.server.start();
        View refresh = noInternet.findViewById(R.id.no_internet_button);
        assertTrue(refresh.isEnabled() && refresh.isShown());
        refresh.performClick();
        assertTrue(AppRun.next() instanceof SplashActivity);
        assertTrue(AppRun.next() instanceof ZonesDashboardActivity);
    }
}
