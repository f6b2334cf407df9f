package sdk.camera.impl.contract;

/**
 * Gives the SDK the account's current access token for the cloud.
 */
public interface AccessTokenProvider {

    String getAccessToken();
}
