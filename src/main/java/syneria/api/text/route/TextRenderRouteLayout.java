/*
 * Contract for a layout produced by one named text route. It exposes the source and its structured
 * form, its size and visual box, and drawing. It also converts between horizontal positions,
 * widths and source indices, which serves hit testing, truncation and line breaking.
 */
package syneria.api.text.route;

import java.util.List;

import syneria.api.text.TextVisualBounds;
import syneria.text.StructuredText;

/**
 * Text laid out by one render route: its measures, its drawing and the mapping between positions
 * and source indices. Widths and positions are in GUI units.
 */
public interface TextRenderRouteLayout {
    String routeId();

    /** Whether this route drew the text itself. */
    boolean handled();

    /**
     * The text as given, which the index methods below count into.
     */
    String source();

    StructuredText structuredText();

    float advance();

    float height();

    TextVisualBounds visualBounds();

    void draw(float x, float y);

    /** The source index under a position measured from the start of the text. */
    int sourceIndexAt(float localX);

    /** The width of the source up to an index. */
    float widthToSource(int sourceIndex);

    /** The length of the longest source prefix that fits a width. */
    int sourceIndexFitting(float maximumWidth);

    /** The start index of the longest source suffix that fits a width. */
    int sourceStartFittingReverse(float maximumWidth);

    /** The length of source to keep on a line of the width. */
    int sizeToWidth(float maximumWidth, boolean cjkLineBreak);

    List<TextInlineBounds> inlineBounds();
}
