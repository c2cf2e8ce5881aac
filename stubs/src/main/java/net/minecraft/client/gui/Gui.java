package net.minecraft.client.gui;

import org.lwjgl.opengl.GL11;

/** Stand-in for Minecraft's Gui: the filled rectangle helper. */
public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        boolean textured = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                (color >>> 24) / 255.0F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(Math.min(left, right), Math.max(top, bottom), 0.0F);
        GL11.glVertex3f(Math.max(left, right), Math.max(top, bottom), 0.0F);
        GL11.glVertex3f(Math.max(left, right), Math.min(top, bottom), 0.0F);
        GL11.glVertex3f(Math.min(left, right), Math.min(top, bottom), 0.0F);
        GL11.glEnd();
        // Vanilla ends with texturing on and blending off; this leaves blending on and texturing
        // as it was.
        if (textured) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }
    }
}
