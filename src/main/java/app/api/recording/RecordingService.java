package app.api.recording;

public interface RecordingService {
}
