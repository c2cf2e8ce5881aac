/*
 * Two static helpers for drawing glyph rasters. alignToPixel rounds a GUI coordinate to a multiple
 * of 1/scale so that it lands on whole screen pixels. applyBoundTextureFilter changes the filters
 * of whichever 2D texture is currently bound, so it must run after that texture is bound.
 */
package syneria.core.font.support;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.opengl.GL11;

/**
 * Small adjustments that keep scaled glyph rasters sharp on screen.
 */
public final class FontRenderTuning {
    private FontRenderTuning() {
    }

    /** Snaps a GUI coordinate to the screen pixel grid of the current GUI scale. */
    public static float alignToPixel(float value) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no client instance, or a null field_71474_y, the value is returned unchanged.
        if (minecraft == null || minecraft.field_71474_y == null) {
            return value;
        }
        int scale = new ScaledResolution(minecraft).func_78325_e();
        // Example: at scale 3, 10.2 becomes round(30.6) / 3 = 10.333.
        return Math.round(value * scale) / (float) scale;
    }

    /**
     * A raster drawn at one texel per screen pixel or coarser samples nearest; a finer raster,
     * which is scaled down on screen, samples linearly.
     */
    public static void applyBoundTextureFilter(float rasterScale) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Without a client instance, a screen scale of 1 is assumed.
        int screenScale = minecraft == null ? 1 : new ScaledResolution(minecraft).func_78325_e();
        // Example: raster scale 4 at GUI scale 2 samples linearly, while equal scales sample
        // nearest because the test is strict.
        int filter = rasterScale > screenScale ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
    }
}
