/*
 * Declares no endpoints, so its getter on the client offers nothing to call.
 */
package app.api.deviceinfo;

public interface DeviceInfoService {
}
