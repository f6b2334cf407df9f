package app.mobile.core.data.session;

import com.norlenex.nubo.application.M2Application;

import sdk.camera.impl.contract.AccessTokenProvider;

/**
 * Hands the camera SDK the signed-in account's access token.
 */
public class StreamStateHolder implements AccessTokenProvider {

    @Override
    public String getAccessToken() {
        return M2Application.getAccountManager().getAccessToken();
    }
}
