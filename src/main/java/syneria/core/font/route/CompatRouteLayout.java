/*
 * Adapts a FontRenderer to the TextRenderRouteLayout contract for one string, with a fixed colour,
 * shadow flag and the route id "syneria:compat". Width and line height are measured once in the
 * constructor. Every later metric query and the draw go back to the font's own methods, each
 * wrapped in ScopedFontRenderBypass. The layout always reports itself as handled and exposes no
 * inline bounds. Its visual box is the cached advance by height at the origin.
 */
package syneria.core.font.route;

import java.util.Collections;
import java.util.List;

import syneria.api.text.TextVisualBounds;
import syneria.api.text.route.TextInlineBounds;
import syneria.api.text.route.TextRenderRouteLayout;
import syneria.core.font.support.ScopedFontRenderBypass;
import syneria.text.StructuredText;

import net.minecraft.client.gui.FontRenderer;

final class CompatRouteLayout implements TextRenderRouteLayout {
    static final String ID = "syneria:compat";

    private final FontRenderer font;
    private final String source;
    private final StructuredText structured;
    private final int argb;
    private final boolean shadow;
    private final float advance;
    private final float height;

    CompatRouteLayout(FontRenderer font,
                      String source,
                      StructuredText structured,
                      int argb,
                      boolean shadow) {
        this.font = font;
        this.source = source;
        this.structured = structured;
        this.argb = argb;
        this.shadow = shadow;
        // Measured once and cached; visualBounds and the upper clamp in sourceIndexAt rely on it,
        // so later changes to the font's widths are not reflected here.
        advance = ScopedFontRenderBypass.call(() -> (float) font.func_78256_a(source));
        // Clamped to at least 1 so height and visualBounds never report a zero or negative size,
        // even if field_78288_b is 0.
        height = Math.max(1, font.field_78288_b);
    }

    @Override
    public String routeId() {
        return ID;
    }

    @Override
    public boolean handled() {
        return true;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public StructuredText structuredText() {
        return structured;
    }

    @Override
    public float advance() {
        return advance;
    }

    @Override
    public float height() {
        return height;
    }

    @Override
    public TextVisualBounds visualBounds() {
        return new TextVisualBounds(0f, 0f, advance, height);
    }

    @Override
    public void draw(float x, float y) {
        ScopedFontRenderBypass.run(() -> {
            if (shadow) {
                font.func_175063_a(source, x, y, argb);
            } else {
                font.func_175065_a(source, x, y, argb, false);
            }
        });
    }

    @Override
    public int sourceIndexAt(float localX) {
        // Positions before the start map to 0 and positions at or past the cached advance map to
        // source.length(), so the font is only asked about interior positions; with advance 30,
        // localX 31 returns the length directly.
        if (localX <= 0f) {
            return 0;
        }
        if (localX >= advance) {
            return source.length();
        }
        // Interior positions are floored to whole pixels (12.7 becomes 12), and the length of the
        // string func_78269_a returns is used as the character index.
        return ScopedFontRenderBypass.<Integer>call(() ->
                font.func_78269_a(source, Math.max(0, (int) Math.floor(localX))).length());
    }

    @Override
    public float widthToSource(int sourceIndex) {
        // The index is clamped into [0, length] so substring cannot throw; -3 measures the empty
        // prefix, and 99 on a 5-character source measures the whole string.
        int boundary = Math.max(0, Math.min(source.length(), sourceIndex));
        return ScopedFontRenderBypass.call(() -> (float) font.func_78256_a(source.substring(0, boundary)));
    }

    @Override
    public int sourceIndexFitting(float maximumWidth) {
        return ScopedFontRenderBypass.<Integer>call(() ->
                font.func_78269_a(source, Math.max(0, (int) Math.floor(maximumWidth))).length());
    }

    @Override
    public int sourceStartFittingReverse(float maximumWidth) {
        // The start index comes from the length of the returned tail: a 10-character source with a
        // 4-character result gives start 6, and max keeps a longer result from going negative.
        String remaining = ScopedFontRenderBypass.call(() ->
                font.func_78262_a(source, Math.max(0, (int) Math.floor(maximumWidth)), true));
        return Math.max(0, source.length() - remaining.length());
    }

    @Override
    public int sizeToWidth(float maximumWidth, boolean cjkLineBreak) {
        // cjkLineBreak is ignored; wrapping uses the same forward fit as sourceIndexFitting.
        return sourceIndexFitting(maximumWidth);
    }

    @Override
    public List<TextInlineBounds> inlineBounds() {
        return Collections.emptyList();
    }
}
