/*
 * Maps a numeric screen id to an activity and starts it from the application context as a fresh
 * task, which replaces whatever screens were open. It is an enum with a single constant, used as a
 * singleton.
 */
package shared.mobile.app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.nocameralinked.NoCameraLinkedActivity;
import com.norlenex.nubo.feature.nointernet.NoInternetActivity;
import com.norlenex.nubo.feature.nointernet.ServerErrorActivity;
import com.norlenex.nubo.feature.walkthrough.WalkthroughActivity;
import com.norlenex.nubo.feature.welcome.WelcomeActivity;
import com.norlenex.nubo.feature.zones.activity.ZonesDashboardActivity;

import app.log.Logger;

/**
 * Opens an app screen by its id: 1 and 6 a zone (extras ZONE_ID, ZONE_NAME, ACTIVE_TAB), 2
 * walkthrough (an account with no zone yet), 3 welcome, 7 no camera linked, 8 zones dashboard.
 */
public enum Navigator {
    INSTANCE;

    private static final String TAG = "Navigator";

    public void startScreen(int screenId) {
        startScreen(screenId, null);
    }

    public void startScreen(int screenId, Bundle extras) {
        // An unknown id is logged and ignored, and nothing is started.
        Class<? extends Activity> screen = screenFor(screenId);
        if (screen == null) {
            Logger.warn(TAG, "startScreen()::No screen " + screenId);
            return;
        }
        Context context = M2Application.getAppContext();
        Intent intent = new Intent(context, screen);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK then
        // removes the task's existing activities, so pressing back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    private static Class<? extends Activity> screenFor(int screenId) {
        // Ids 1 and 6 share the home screen, and 4 and 5 open the no-internet and server-error
        // screens; any other id outside 1 to 8 returns null.
        switch (screenId) {
            case 1:
            case 6:
                return HomeActivity.class;
            case 2:
                return WalkthroughActivity.class;
            case 3:
                return WelcomeActivity.class;
            case 4:
                return NoInternetActivity.class;
            case 5:
                return ServerErrorActivity.class;
            case 7:
                return NoCameraLinkedActivity.class;
            case 8:
                return ZonesDashboardActivity.class;
            default:
                return null;
        }
    }
}
