/*
 * Wraps the plan's feature flags; smart detection reads as false when the field is unset.
 */
package app.events;

public final class SubscriptionTypes {

    private SubscriptionTypes() {
    }

    /**
     * What the account's plan allows.
     */
    public static class SubscriptionCapabilities {

        private boolean smartDetection;

        public boolean isSmartDetectionAvailable() {
            return smartDetection;
        }
    }
}
