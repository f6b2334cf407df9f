/*
 * The kinds of auth change the authorization manager emits in its event stream.
 */
package app.mobile.core.data.event;

public enum AuthEvent {
    FreshLogin,
    Login,
    Logout
}
