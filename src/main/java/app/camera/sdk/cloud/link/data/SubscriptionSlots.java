package app.camera.sdk.cloud.link.data;

/**
 * The account's camera slots: how many its subscription holds and how many are taken.
 */
public class SubscriptionSlots {

    public int total;
    public int used;
}
