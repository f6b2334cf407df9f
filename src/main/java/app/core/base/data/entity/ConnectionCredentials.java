package app.core.base.data.entity;

/**
 * The login of a camera's own web interface.
 */
public class ConnectionCredentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
