package app.api.media;

public interface MediaService {
}
