/*
 * The steps of a firmware upgrade; FirmwareEvent treats the last three as final.
 */
package app.camera.events;

public enum FirmwareUpdateStatus {
    Initializing,
    Uploading,
    Upgrading,
    Restarting,
    Ping,
    Success,
    Error,
    ClientError
}
