/*
 * Exercises sign-in paths against the test server, which is started once per class and, unlike the
 * removal tests, not reset between tests. The paths covered are typed credentials, a saved
 * session, a deep-link token, the demo account and an account with no zones. The login helper
 * walks from the launcher through Welcome to the login screen, fills both fields and taps submit.
 * loginToDashboard also asserts that the dashboard opened, and zoneRows flattens the dashboard's
 * zone list into "name: cameras; " text for comparison.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.feature.nocameralinked.NoCameraLinkedActivity;
import com.norlenex.nubo.feature.splash.SplashActivity;
import com.norlenex.nubo.feature.walkthrough.WalkthroughActivity;
import com.norlenex.nubo.feature.zones.activity.ZonesDashboardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    /**
     * From the launcher: Welcome, then the login screen with the email and password typed in.
     */
    static Activity login(String email, String password) {
        AppRun.launch();
        AppRun.next().findViewById(R.id.login_button).performClick();
        Activity login = AppRun.next();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        View button = login.findViewById(R.id.purple_button);
        // Fails early if the submit button is disabled or hidden for these inputs, since a user
        // could not tap it then.
        assertTrue(button.isEnabled() && button.isShown());
        // Does not wait; callers wait for the next screen or for an error.
        button.performClick();
        return login;
    }

    static Activity loginToDashboard() {
        login("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.next();
        assertTrue(dashboard instanceof ZonesDashboardActivity);
        return dashboard;
    }

    /**
     * Reads only the rows currently laid out as RecyclerView children, so zones scrolled out of
     * view would not appear.
     */
    static String zoneRows(Activity dashboard) {
        RecyclerView zones = dashboard.findViewById(R.id.recycler_view_zones_home);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < zones.getChildCount(); i++) {
            rows.append(((TextView) zones.getChildAt(i).findViewById(R.id.zone_name)).getText()).append(": ")
                    .append(((TextView) zones.getChildAt(i).findViewById(R.id.zone_cameras)).getText()).append("; ");
        }
        return rows.toString();
    }

    @Test
    public void loginShowsTheAccountsZonesWithTheirCameras() {
        Activity dashboard = loginToDashboard();
        AppRun.waitFor(() -> zoneRows(dashboard).contains("Lobby"));
        // A zone without cameras shows "No cameras"; the camera names of each zone are joined with
        // commas.
        assertEquals("Garage: No cameras; Home: Front Door, Garden; Office: Lobby; ", zoneRows(dashboard));
    }

    @Test
    public void loginErrorsShowTheirOwnMessage() {
        String[][] cases = {
                {"owner@nubo.example", "wrong", "The password is wrong."},
                {"nobody@nubo.example", "secret1", "No account has this email."},
                {"blocked@nubo.example", "secret1", "This account is blocked."},
                {"", "secret1", "This field is required."},
                {"owner@", "secret1", "Enter a valid email address."}};
        for (String[] c : cases) {
            Activity login = login(c[0], c[1]);
            // Emails containing a dot pass local checks, so their error arrives under the password
            // field. The empty and dot-less emails show theirs under the email field; for example,
            // "owner@" has no dot and is read from login_email_error.
            TextView shown = login.findViewById(c[0].contains(".") ? R.id.login_pass_error : R.id.login_email_error);
            AppRun.waitFor(() -> shown.getVisibility() == View.VISIBLE && shown.getText().toString().equals(c[2]));
        }
    }

    @Test
    public void savedSessionSkipsTheLoginScreen() {
        loginToDashboard();
        // Counts the refresh requests made after the first login, so the relaunch must add exactly
        // one.
        int refreshes = AppRun.server.requestCount("/rest/v2.2/oauth/token?grant_type=refresh_token");
        AppRun.launch();
        assertTrue(AppRun.next() instanceof ZonesDashboardActivity);
        assertEquals(refreshes + 1, AppRun.server.requestCount("/rest/v2.2/oauth/token?grant_type=refresh_token"));
    }

    @Test
    public void deepLinkTokenSignsIn() throws Exception {
        // Gets an access token straight from the server with the password grant, outside the app,
        // then cuts the access_token value out of the JSON body with a regex.
        String token = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("nubo.server") + "/rest/v2.2/oauth/token?grant_type=password")
                .post(new FormBody.Builder().add("username", "owner@nubo.example").add("password", "secret1").build())
                .build()).execute().body().string().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // The token travels in the deep-link URI, and the intent names SplashActivity explicitly,
        // so the splash screen handles the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nubo://login?access_token=" + token))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        AppRun.launch(link);
        Activity dashboard = AppRun.next();
        assertTrue(dashboard instanceof ZonesDashboardActivity);
        AppRun.waitFor(() -> zoneRows(dashboard).contains("Front Door"));
    }

    @Test
    public void demoAccountFromWelcome() {
        AppRun.launch();
        AppRun.next().findViewById(R.id.shake_to_demo_view).performClick();
        Activity dashboard = AppRun.next();
        assertTrue(dashboard instanceof ZonesDashboardActivity);
        AppRun.waitFor(() -> zoneRows(dashboard).contains("Demo Home: Demo Camera"));
    }

    @Test
    public void walkthroughForAnAccountWithoutZones() {
        // This account has no zones, so login leads to the walkthrough instead of the dashboard.
        login("empty@nubo.example", "secret1");
        Activity walkthrough = AppRun.next();
        assertTrue(walkthrough instanceof WalkthroughActivity);
        walkthrough.findViewById(R.id.next_button).performClick();
        // Skip ends the walkthrough; the dashboard opens, followed by the no-camera screen.
        walkthrough.findViewById(R.id.skip_button).performClick();
        assertTrue(AppRun.next() instanceof ZonesDashboardActivity);
        assertTrue(AppRun.next() instanceof NoCameraLinkedActivity);
    }

    @Test
    public void passwordFieldTakesTextInput() {
        AppRun.launch();
        AppRun.next().findViewById(R.id.login_button).performClick();
        EditText password = AppRun.next().findViewById(R.id.login_password);
        assertTrue(password.requestFocus());
        EditorInfo info = new EditorInfo();
        password.onCreateInputConnection(info);
        // Masks to the class and variation bits only, so other flags set on the field do not
        // change the result.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    @Test
    public void demoLoginErrorShowsItsMessage() {
        AppRun.launch();
        Activity welcome = AppRun.next();
        View demo = welcome.findViewById(R.id.shake_to_demo_view);
        assertTrue(demo.isEnabled() && demo.isShown());
        // The server is unavailable only around the click; finally restores it even if the wait
        // times out, so the later tests in the class are not affected.
        AppRun.server.setAvailable(false);
        try {
            demo.performClick();
            AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            AppRun.server.setAvailable(true);
        }
        assertEquals(welcome.getString(R.string.AnErrorOccuredPleaseTryAgain), ShadowToast.getTextOfLatestToast());
    }
}
