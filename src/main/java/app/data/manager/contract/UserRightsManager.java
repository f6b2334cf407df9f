package app.data.manager.contract;

import app.data.model.rights.UserRightsConfiguration;

/**
 * The signed-in user's rights, as the server last gave them; none before that.
 */
public class UserRightsManager {

    private volatile UserRightsConfiguration rights = new UserRightsConfiguration();

    public void setConfiguration(UserRightsConfiguration configuration) {
        rights = configuration;
    }

    public UserRightsConfiguration getRights() {
        return rights;
    }
}
