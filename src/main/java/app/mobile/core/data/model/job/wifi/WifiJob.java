package app.mobile.core.data.model.job.wifi;

import app.events.job.FirmwareJob;

/**
 * A Wi-Fi change the cloud runs on a camera: turn Wi-Fi on or off ("enable"), join a known network
 * ("connect") or a new one with its password ("credentials"). Once completed, its status details
 * tell how it ended.
 */
public class WifiJob extends FirmwareJob {

    public static class Params {

        private String networkId;
        private String ssid;
        private boolean enabled;

        public String getNetworkId() {
            return networkId;
        }

        public String getSsid() {
            return ssid;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class StatusDetails {

        private boolean success;
        private String code;
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private String action;
    private Params params;
    private StatusDetails statusDetails;

    public boolean isEnableJob() {
        return "enable".equals(action);
    }

    public boolean isConnectJob() {
        return "connect".equals(action);
    }

    public boolean isCredentialsJob() {
        return "credentials".equals(action);
    }

    public Params getParams() {
        return params;
    }

    public StatusDetails getStatusDetails() {
        return statusDetails;
    }
}
