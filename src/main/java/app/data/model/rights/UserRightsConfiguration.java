/*
 * Holds the rights as plain fields and answers three permission checks by looking up a name in the
 * permissions list.
 */
package app.data.model.rights;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user may do: full access, view access, and the named permissions.
 */
public class UserRightsConfiguration {

    private boolean fullAccess;
    private boolean viewAccess;
    /**
     * Starts empty, so every can-check returns false until a list is filled in.
     */
    private List<String> permissions = new ArrayList<>();

    public boolean hasFullAccess() {
        return fullAccess;
    }

    public boolean hasViewAccess() {
        return viewAccess;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public boolean canEditSettings() {
        // The match is exact and case-sensitive, so a list holding "edit_settings" gives false.
        return permissions.contains("EDIT_SETTINGS");
    }

    public boolean canRemoveCamera() {
        return permissions.contains("REMOVE_CAMERA");
    }

    public boolean canChangeArmMode() {
        return permissions.contains("CHANGE_ARM_MODE");
    }

    @Override
    public String toString() {
        // Prints both flags and the list, for example UserRights{full=false, view=true,
        // [EDIT_SETTINGS]}.
        return "UserRights{full=" + fullAccess + ", view=" + viewAccess + ", " + permissions + "}";
    }
}
