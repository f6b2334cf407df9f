/*
 * Resolves colour resources against the application context, so callers need no context of their
 * own.
 */
package app.device;

import androidx.core.content.ContextCompat;

import com.norlenex.nubo.application.M2Application;

public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * The colour value of a colour resource.
     */
    public static int getColor(int colorRes) {
        // The application context carries no activity theme, so colours resolve as the app theme
        // defines them.
        return ContextCompat.getColor(M2Application.getAppContext(), colorRes);
    }
}
