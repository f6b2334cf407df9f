package sdk.player;

/**
 * How a camera's talk channel works: speak and listen at once, take turns, or not at all.
 */
public enum AudioDuplexMode {
    FullDuplex,
    HalfDuplex,
    Unsupported
}
