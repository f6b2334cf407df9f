package core.mobile.app.data.model.helpdesk;

/**
 * Whether support staff may reach the account now (the access has not ended).
 */
public class HelpdeskStatus {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
