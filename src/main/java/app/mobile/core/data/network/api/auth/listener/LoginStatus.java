/*
 * The outcomes an AuthListener can receive from login, login checks and temporary token requests.
 */
package app.mobile.core.data.network.api.auth.listener;

public enum LoginStatus {
    LoginSuccess,
    UserNotFound,
    UserPassMatchError,
    AccountBlocked,
    FatalError,
    NonFatalError,
    NoInternet
}
