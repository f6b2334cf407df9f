package core.mobile.app.data.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The maker's other apps that account settings links to, by id: the app opens when it is
 * installed, else its store page. The package names are placeholders.
 */
public final class AppLinks {

    private static final String PACKAGE_PREFIX = "com.norlenex.app";

    private AppLinks() {
    }

    public static Intent createIntent(Context context, int appId) {
        String packageName = PACKAGE_PREFIX + appId;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            return launch;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
