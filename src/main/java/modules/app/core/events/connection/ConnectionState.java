package modules.app.core.events.connection;

/**
 * The app's reach of the cloud, as NetworkChangeReceiver last found it.
 */
public enum ConnectionState {
    Online,
    Offline,
    ServerDown
}
