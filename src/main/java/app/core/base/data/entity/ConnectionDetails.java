package app.core.base.data.entity;

/**
 * How a camera is reached on its network.
 */
public class ConnectionDetails {

    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }
}
