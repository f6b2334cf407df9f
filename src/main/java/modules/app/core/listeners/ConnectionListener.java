/*
 * Callback for code that reacts when the network connection changes; it carries no details of the
 * new state.
 */
package modules.app.core.listeners;

public interface ConnectionListener {

    void onNetworkChanged();
}
