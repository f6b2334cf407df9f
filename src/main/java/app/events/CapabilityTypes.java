/*
 * Groups a camera's capability flags into three plain holders, for general, pan-tilt-zoom and
 * Wi-Fi features, each read through its getters. None of the holders has setters, so values come
 * only from whatever fills the fields, and any flag left unset reads as false.
 */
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
        private boolean audio;
        private boolean ptz;

        public boolean isWifiSupported() {
            return wifi;
        }

        public boolean isArmModeSupported() {
            return armMode;
        }

        public boolean isAudioSupported() {
            return audio;
        }

        public boolean isPtzSupported() {
            return ptz;
        }
    }

    /**
     * Splits pan-tilt-zoom into movement and zoom, which are reported separately.
     */
    public static class PtzCapabilities {

        private boolean panTilt;
        private boolean zoom;

        public boolean isPanTiltSupported() {
            return panTilt;
        }

        public boolean isZoomSupported() {
            return zoom;
        }
    }

    public static class WifiCapabilities {

        private boolean disableWifi;
        private boolean scanForAvailableWifi;
        private boolean multipleNetworks;

        public boolean isDisableWifiSupported() {
            return disableWifi;
        }

        public boolean isScanForAvailableWifi() {
            return scanForAvailableWifi;
        }

        public boolean supportsMultipleNetworks() {
            return multipleNetworks;
        }
    }
}
