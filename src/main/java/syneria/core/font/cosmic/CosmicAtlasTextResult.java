/*
 * Holds one line of text whose glyphs already sit in a shared atlas, each with its horizontal pen
 * offset. It draws the line as textured quads through the SDF pipeline. draw flushes pending atlas
 * uploads, opens a pipeline state and binds the atlas texture. It then sets color, opacity and
 * softness uniforms and emits one quad per visible glyph in a single batch. Try-with-resources
 * closes the pipeline state on every exit.
 */
package syneria.core.font.cosmic;

import java.util.List;

import syneria.api.text.TextVisualBounds;
import syneria.core.font.backend.TextRenderResult;
import syneria.core.font.support.FontRenderTuning;

import net.minecraft.client.renderer.BufferBuilder;

import org.lwjgl.opengl.GL11;

final class CosmicAtlasTextResult implements TextRenderResult {
    private final CosmicGlyphAtlas atlas;
    private final List<PlacedGlyph> glyphs;
    private final float advance;
    private final int argb;
    private final float softness;
    private final TextVisualBounds bounds;

    CosmicAtlasTextResult(CosmicGlyphAtlas atlas, List<PlacedGlyph> glyphs, float advance,
                          int argb, float softness, TextVisualBounds bounds) {
        this.atlas = atlas; this.glyphs = glyphs; this.advance = advance;
        this.argb = argb; this.softness = softness; this.bounds = bounds;
    }

    @Override public float advance() { return advance; }
    @Override public TextVisualBounds visualBounds() { return bounds; }

    @Override
    public void draw(float x, float y, float alpha) {
        if (glyphs.isEmpty()) return;
        // Pending uploads are flushed before the texture is bound, so glyphs added to the atlas
        // since the last draw are already in the texture the quads sample.
        this.atlas.flushUploads();
        try (CosmicSdfPipeline.State state = CosmicSdfPipeline.begin()) {
            // Returning here still closes the state through try-with-resources.
            if (state.isNoop()) return;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.atlas.texture());

            // Only the RGB bytes of argb are used; opacity comes from the alpha argument instead.
            // For example, 0xFF3366CC gives red 0x33/255 = 0.2.
            float red   = ((this.argb >>> 16) & 0xFF) / 255.0F;
            float green = ((this.argb >>> 8)  & 0xFF) / 255.0F;
            float blue  = (this.argb & 0xFF)         / 255.0F;
            float tint  = CosmicTextRenderer.premultipliedOpacity(alpha);
            CosmicSdfPipeline.setUniforms(red, green, blue, tint, this.softness);

            BufferBuilder buffer = CosmicSdfPipeline.beginBatch();
            for (PlacedGlyph placed : this.glyphs) {
                CosmicGlyphAtlas.Glyph glyph = placed.glyph;
                // Glyphs with no area emit no quad, but later glyphs keep their own stored
                // offsets, so the spacing still holds.
                if (glyph.width <= 0.0F || glyph.height <= 0.0F) continue;
                // The x position is the line origin plus the pen offset plus the glyph's own
                // offset. The y position has no per-glyph pen term.
                CosmicSdfPipeline.addQuad(buffer,
                        FontRenderAlignment.align(x + placed.x + glyph.x),
                        FontRenderAlignment.align(y + glyph.y),
                        glyph.width, glyph.height,
                        glyph.u1, glyph.v1, glyph.u2, glyph.v2
                );
            }
            CosmicSdfPipeline.endBatch();
        }
    }

    /**
     * Pairs an atlas glyph with its pen offset from the start of the line.
     */
    static final class PlacedGlyph {
        final CosmicGlyphAtlas.Glyph glyph;
        final float x;
        PlacedGlyph(CosmicGlyphAtlas.Glyph glyph, float x) { this.glyph = glyph; this.x = x; }
    }

    private static final class FontRenderAlignment {
        private static float align(float value) { return FontRenderTuning.alignToPixel(value); }
    }
}
