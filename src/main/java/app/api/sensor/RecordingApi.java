package app.api.sensor;

public interface RecordingApi {
}
