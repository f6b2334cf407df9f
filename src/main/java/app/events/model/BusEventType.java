/*
 * Kinds of camera update that travel on the event bus inside a CameraUpdateEvent.
 */
package app.events.model;

public enum BusEventType {
    Recording,
    Complete,
    Firmware,
    Snapshot
}
