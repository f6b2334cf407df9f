package app.camera.sdk.cloud.link.data;

/**
 * What the account's subscription lets it add: cloud cameras, and cameras by MAC address.
 */
public class SubscriptionCapabilities {

    public boolean cloudCamera;
    public boolean macAddition;
}
