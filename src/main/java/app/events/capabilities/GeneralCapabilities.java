package app.events.capabilities;

public class GeneralCapabilities {

    private boolean audio;
    private boolean ptz;

    public boolean isAudioSupported() {
        return audio;
    }

    public boolean isPtzSupported() {
        return ptz;
    }
}
