/*
 * Called when logout has finished.
 */
package app.mobile.core.data.network.api.auth.listener;

public interface LogoutListener {

    void onLogout();
}
