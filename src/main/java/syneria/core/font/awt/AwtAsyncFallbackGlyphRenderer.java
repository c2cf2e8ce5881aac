/*
 * Draws a string as textured glyph quads from a shared font set, stretched horizontally so that
 * the whole string fills a given width. measure sums glyph advances in base-font units, and draw
 * reuses that sum to get its horizontal scale. Glyphs are grouped by atlas texture so that each
 * page is bound and flushed once. Optional underline and strikethrough bars are drawn as plain
 * colored quads. Blend state is set for straight alpha during drawing and restored afterwards.
 * close releases the font set.
 */
package syneria.core.font.awt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import syneria.core.font.support.FontRenderTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class AwtAsyncFallbackGlyphRenderer implements AutoCloseable {
    private static final Tessellator TESSELLATOR = new Tessellator(0x200000);

    private final FontSet fontSet;
    private final float baseFontSize;

    public AwtAsyncFallbackGlyphRenderer(FontSet fontSet, float baseFontSize) {
        this.fontSet = fontSet;
        // Font sizes below 1 are raised to 1, so the vertical scale in draw never divides by zero.
        this.baseFontSize = Math.max(1.0F, baseFontSize);
    }

    /**
     * Returns the unscaled width in base-font units. Line breaks and code points with no glyph
     * info add nothing, and bold uses the glyph's bold advance.
     */
    public float measure(String text, boolean bold) {
        if (text == null || text.isEmpty()) {
            return 0.0F;
        }
        float width = 0.0F;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                continue;
            }
            GlyphInfo info = fontSet.getGlyphInfo(codePoint);
            if (info != null) {
                width += info.getAdvance(bold);
            }
        }
        return width;
    }

    public synchronized void draw(String text, float x, float y, float fontSize, float limitWidth, int color,
                                  float alpha, boolean bold, boolean italic,
                                  boolean underline, boolean strikethrough) {
        if (text == null || text.isEmpty() || alpha <= 0.0F) {
            return;
        }
        float measured = measure(text, bold);
        if (!(measured > 0.0F) || !(limitWidth > 0.0F)) {
            return;
        }
        // Stretches the text to exactly limitWidth. For example, a measured width of 50 with
        // limitWidth 100 gives scaleX 2, whatever fontSize is.
        float scaleX = limitWidth / measured;
        // Vertical scale is independent of the horizontal one. For example, fontSize 8 with
        // baseFontSize 16 gives 0.5.
        float scaleY = Math.max(1.0F, fontSize) / this.baseFontSize;
        List<PlacedGlyph> glyphs = new ArrayList<PlacedGlyph>();
        float pen = 0.0F;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            GlyphInfo info = fontSet.getGlyphInfo(codePoint);
            // Line breaks take no room, as in measure.
            if (info == null || codePoint == '\n' || codePoint == '\r') {
                continue;
            }
            BakedGlyph baked = fontSet.getGlyph(codePoint);
            // Other control characters still advance the pen below but get no quad.
            if (baked != null && codePoint != '\n' && codePoint != '\r' && !Character.isISOControl(codePoint)) {
                ResourceLocation location = baked.getTextureLocation();
                glyphs.add(new PlacedGlyph(location, baked, pen));
            }
            pen += info.getAdvance(bold);
        }
        // With no drawable glyphs, the method still continues if a line effect was requested, so
        // an underline can be drawn under blank or control-only text.
        if (glyphs.isEmpty() && !underline && !strikethrough) {
            return;
        }
        // A NaN alpha passes the earlier alpha <= 0 check, but clamp turns it into 0 and drawing
        // stops here.
        float appliedAlpha = clamp(alpha);
        if (appliedAlpha <= 0.0F) {
            return;
        }
        // The alpha byte of color is dropped. Opacity comes only from the alpha argument.
        int opaqueColor = color & 0x00FFFFFF;
        float red = ((opaqueColor >>> 16) & 0xFF) / 255.0F;
        float green = ((opaqueColor >>> 8) & 0xFF) / 255.0F;
        float blue = (opaqueColor & 0xFF) / 255.0F;

        fontSet.flushAtlas();
        GlStateManager.func_179098_w();
        // Blend settings are changed only inside this block and restored when it closes, even if
        // drawing throws.
        try (StraightAlphaBlendState ignored = new StraightAlphaBlendState()) {
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179109_b(x, y, 0.0F);
                GlStateManager.func_179152_a(scaleX, scaleY, 1.0F);
                // A LinkedHashMap keeps pages in the order they were first used. Each page gets
                // one texture bind and one batch of quads.
                Map<ResourceLocation, List<PlacedGlyph>> pages = new LinkedHashMap<ResourceLocation, List<PlacedGlyph>>();
                for (PlacedGlyph placed : glyphs) {
                    pages.computeIfAbsent(placed.location, key -> new ArrayList<PlacedGlyph>()).add(placed);
                }
                for (Map.Entry<ResourceLocation, List<PlacedGlyph>> page : pages.entrySet()) {
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(page.getKey());
                    // The filter for a whole page is chosen from the raster scale of its first
                    // glyph.
                    FontRenderTuning.applyBoundTextureFilter(page.getValue().get(0).glyph.getRasterScale());
                    BufferBuilder buffer = TESSELLATOR.func_178180_c();
                    buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
                    for (PlacedGlyph placed : page.getValue()) {
                        placed.glyph.writeVertices(buffer, italic, placed.x, 0.0F, red, green, blue, appliedAlpha);
                        // Bold draws a second copy one unit to the right in glyph space. After
                        // scaling, the offset becomes scaleX pixels.
                        if (bold) {
                            placed.glyph.writeVertices(buffer, italic, placed.x + 1.0F, 0.0F, red, green, blue, appliedAlpha);
                        }
                    }
                    TESSELLATOR.func_78381_a();
                }
                if (underline) {
                    // limitWidth / scaleX equals the measured width, so after scaling the bar
                    // spans exactly limitWidth. Its thickness of max(1, 1/scaleY) keeps it at
                    // least one scaled pixel tall. With scaleY 0.5, for example, it is 2 units,
                    // which is 1 pixel.
                    drawEffect(0.0F, baseFontSize, limitWidth / scaleX, baseFontSize + Math.max(1.0F, 1.0F / scaleY), red, green, blue, appliedAlpha);
                }
                if (strikethrough) {
                    drawEffect(0.0F, baseFontSize * 0.5F, limitWidth / scaleX, baseFontSize * 0.5F + Math.max(1.0F, 1.0F / scaleY), red, green, blue, appliedAlpha);
                }
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    /**
     * Emits one colored quad from (x1, y1) to (x2, y2) in the current translated and scaled space.
     * The calls before and after it bracket the quad, leaving state as draw expects for any later
     * batch.
     */
    private static void drawEffect(float x1, float y1, float x2, float y2, float red, float green, float blue, float alpha) {
        GlStateManager.func_179090_x();
        BufferBuilder buffer = TESSELLATOR.func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        buffer.func_181662_b(x1, y1, 0.0D).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x1, y2, 0.0D).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x2, y2, 0.0D).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x2, y1, 0.0D).func_181666_a(red, green, blue, alpha).func_181675_d();
        TESSELLATOR.func_78381_a();
        GlStateManager.func_179098_w();
    }

    /**
     * Non-finite values map to 0 and all others to the range 0 to 1.
     */
    private static float clamp(float value) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    @Override
    public synchronized void close() {
        this.fontSet.close();
    }

    /**
     * Stores a glyph with its atlas page and its pen position before scaling, collected first so
     * glyphs can be grouped by page.
     */
    private static final class PlacedGlyph {
        private final ResourceLocation location;
        private final BakedGlyph glyph;
        private final float x;

        private PlacedGlyph(ResourceLocation location, BakedGlyph glyph, float x) {
            this.location = location;
            this.glyph = glyph;
            this.x = x;
        }
    }

    private static final class StraightAlphaBlendState implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so these capture the GL state as it
         * was before this object changes it.
         */
        private final boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean alphaTestEnabled = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        private StraightAlphaBlendState() {
            GlStateManager.func_179118_c();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public void close() {
            // Restores the captured blend factors and the alpha-test flag. Blending is turned off
            // again only when it was off before.
            GlStateManager.func_179120_a(this.srcRgb, this.dstRgb, this.srcAlpha, this.dstAlpha);
            if (!this.blendEnabled) {
                GlStateManager.func_179084_k();
            }
            if (this.alphaTestEnabled) {
                GlStateManager.func_179141_d();
            } else {
                GlStateManager.func_179118_c();
            }
        }
    }
}
