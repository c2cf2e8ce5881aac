/*
 * What a font backend returns after layout: callers read the advance and visual bounds, then draw
 * it at a position with an opacity.
 */
package syneria.core.font.backend;

import syneria.api.text.TextVisualBounds;

/**
 * Text laid out by a font backend, ready to draw. Measures are in GUI units.
 */
public interface TextRenderResult {
    float advance();

    TextVisualBounds visualBounds();

    /** Draws with the text's top-left at x, y; alpha scales its opacity. */
    void draw(float x, float y, float alpha);
}
