package app.api.firmware;

public interface FirmwareApi {
}
