/*
 * Holds a glyph's horizontal advance in GUI units, which AwtTtfGlyphProvider gets by dividing
 * raster pixels by the oversample.
 */
package syneria.core.font.awt;

/**
 * The metrics of one glyph, in GUI units.
 */
public final class GlyphInfo {
    private final float advance;

    public GlyphInfo(float advance) {
        this.advance = advance;
    }

    public float getAdvance() {
        return advance;
    }

    /** Bold text is drawn twice, one unit apart, so it advances one unit more. */
    public float getAdvance(boolean bold) {
        return bold ? advance + 1.0F : advance;
    }
}
