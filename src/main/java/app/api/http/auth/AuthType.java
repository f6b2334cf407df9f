/*
 * Selects which set of auth headers a client's requests carry.
 */
package app.api.http.auth;

public enum AuthType {
    User,
    Device
}
