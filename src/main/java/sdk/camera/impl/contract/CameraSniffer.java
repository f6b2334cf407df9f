package sdk.camera.impl.contract;

/**
 * An SDK part that talks to the cloud with the account's token.
 */
public interface CameraSniffer {

    void setStateHolder(AccessTokenProvider accessTokenProvider);
}
