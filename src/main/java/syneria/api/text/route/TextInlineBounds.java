package syneria.api.text.route;

/**
 * The box of one inline element (an icon or image placed in the text) of a route layout.
 */
public interface TextInlineBounds {
}
