package syneria.api.text;

/**
 * The box that laid-out text covers, relative to its draw origin, in GUI units.
 */
public record TextVisualBounds(float x, float y, float width, float height) {
}
