/*
 * Wraps one render result from the cosmic renderer, forwarding its advance and drawing it with an
 * alpha taken from the colour's top byte.
 */
package syneria.api.text;

import syneria.core.font.backend.TextRenderResult;

/**
 * One laid-out string of the modern text API. An alpha byte of 0 in its colour draws it opaque,
 * as the game's font renderer does.
 */
public final class ModernTextLayout {
    private final TextRenderResult result;
    private final float alpha;

    ModernTextLayout(TextRenderResult result, int argb) {
        this.result = result;
        // For example 0x80FFFFFF gives 128 / 255, about 0.5.
        this.alpha = (argb >>> 24) == 0 ? 1.0F : (argb >>> 24) / 255.0F;
    }

    public float advance() {
        return result.advance();
    }

    /** Draws with the text's top-left at x, y. */
    public void draw(float x, float y) {
        result.draw(x, y, alpha);
    }
}
