/*
 * Receives the outcome of a login or login check as one LoginStatus value.
 */
package app.mobile.core.data.network.api.auth.listener;

public interface AuthListener {

    void onResult(LoginStatus status);
}
