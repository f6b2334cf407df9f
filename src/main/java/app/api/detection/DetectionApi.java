package app.api.detection;

public interface DetectionApi {
}
