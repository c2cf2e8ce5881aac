package syneria.text;

/**
 * The formatted text a route lays out.
 */
public record StructuredText(String source) {
}
