package sdk.camera.impl.config.env;

import com.norlenex.nubo.application.M2Application;

/**
 * The cloud the SDK talks to when it is given no address: the app's server.
 */
public enum Environment {
    DEFAULT;

    public String getBaseUrl() {
        return M2Application.getBaseUrl() + "/rest/v2.2/";
    }
}
