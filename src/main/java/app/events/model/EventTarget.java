package app.events.model;

/**
 * A whole collection that changed.
 */
public enum EventTarget {
    Camera
}
