/*
 * Immutable result of FontSet's baking: the page location to bind, the quad offsets and the
 * texture rectangle that writeVertices turns into four vertices.
 */
package syneria.core.font.awt;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.ResourceLocation;

/**
 * A glyph stitched into one of a FontSet's atlas pages: its quad relative to the pen at the line
 * top, in glyph units, and its place on the page.
 */
public final class BakedGlyph {
    private final ResourceLocation textureLocation;
    private final float rasterScale;
    /**
     * Quad corners relative to the pen, in glyph units; FontSet sets x0 to -2/oversample so the
     * two padding pixels sit left of the pen, e.g. oversample 2 gives x0 = -1.
     */
    private final float x0;
    private final float y0;
    private final float x1;
    private final float y1;
    /**
     * Texture rectangle as fractions of the 256-pixel page side.
     */
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    BakedGlyph(ResourceLocation textureLocation, float rasterScale, float x0, float y0, float x1, float y1,
               float u0, float v0, float u1, float v1) {
        this.textureLocation = textureLocation;
        this.rasterScale = rasterScale;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public ResourceLocation getTextureLocation() {
        return textureLocation;
    }

    /** Raster pixels per glyph unit. */
    public float getRasterScale() {
        return rasterScale;
    }

    /** Adds the glyph's quad (position, texture, colour) at pen x, line top y; italic slants it one unit. */
    public void writeVertices(BufferBuilder buffer, boolean italic, float x, float y,
                              float red, float green, float blue, float alpha) {
        // Vertices go top-left, bottom-left, bottom-right, top-right; with italic the top edge
        // moves one unit right and the bottom edge one unit left, so the slant spans two units
        // over the glyph's height.
        float slant = italic ? 1.0F : 0.0F;
        buffer.func_181662_b(x + x0 + slant, y + y0, 0.0D).func_187315_a(u0, v0).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x + x0 - slant, y + y1, 0.0D).func_187315_a(u0, v1).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x + x1 - slant, y + y1, 0.0D).func_187315_a(u1, v1).func_181666_a(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x + x1 + slant, y + y0, 0.0D).func_187315_a(u1, v0).func_181666_a(red, green, blue, alpha).func_181675_d();
    }
}
