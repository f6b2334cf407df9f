/*
 * Declares no methods, so implementations have nothing to provide.
 */
package app.api.motion;

public interface MotionService {
}
