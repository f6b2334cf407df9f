package app.footage;

/**
 * What a camera's recorded footage supports.
 */
public class FootageCapabilities {
}
