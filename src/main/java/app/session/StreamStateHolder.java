package app.session;

import com.norlenex.nubo.application.M2Application;

/**
 * Gives the camera SDK the signed-in session's access token.
 */
public class StreamStateHolder {

    public String getAccessToken() {
        return M2Application.getApiSession().getAccessToken();
    }
}
