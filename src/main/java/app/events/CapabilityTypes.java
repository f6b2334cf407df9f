package app.events;

/**
 * What a camera supports, as the cloud reports it.
 */
public final class CapabilityTypes {

    private CapabilityTypes() {
    }

    public static class CapabilityTypesGeneralCapabilities {

        private boolean wifi;
        private boolean armMode;

        public boolean isWifiSupported() {
            return wifi;
        }

        public boolean isArmModeSupported() {
            return armMode;
        }
    }

    public static class PtzCapabilities {
    }

    public static class WifiCapabilities {
    }
}
