/*
 * Declares no endpoints, so there is nothing to call on it.
 */
package app.api.log;

public interface LogService {
}
