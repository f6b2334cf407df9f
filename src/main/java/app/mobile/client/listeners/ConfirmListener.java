/*
 * A callback run when a confirmation is given.
 */
package app.mobile.client.listeners;

public interface ConfirmListener {

    void onConfirm();
}
