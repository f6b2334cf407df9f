package modules.camera.mobile.cloud.link.model;

/**
 * A device's user name and password, as the cloud keeps them; empty when unknown.
 */
public class CloudCredentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
