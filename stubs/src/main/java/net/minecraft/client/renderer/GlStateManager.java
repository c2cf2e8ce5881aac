package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * Stand-in for Minecraft 1.12.2's GlStateManager: the members the mod calls, under their SRG
 * names, forwarding straight to GL with no state cache.
 */
public class GlStateManager {
    public static void func_179098_w() { GL11.glEnable(GL11.GL_TEXTURE_2D); }
    public static void func_179090_x() { GL11.glDisable(GL11.GL_TEXTURE_2D); }
    public static void func_179147_l() { GL11.glEnable(GL11.GL_BLEND); }
    public static void func_179084_k() { GL11.glDisable(GL11.GL_BLEND); }
    public static void func_179141_d() { GL11.glEnable(GL11.GL_ALPHA_TEST); }
    public static void func_179118_c() { GL11.glDisable(GL11.GL_ALPHA_TEST); }
    public static void func_179144_i(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }
    public static void func_179138_g(int unit) { GL13.glActiveTexture(unit); }
    public static void func_179094_E() { GL11.glPushMatrix(); }
    public static void func_179121_F() { GL11.glPopMatrix(); }
    public static void func_179109_b(float x, float y, float z) { GL11.glTranslatef(x, y, z); }
    public static void func_179152_a(float x, float y, float z) { GL11.glScalef(x, y, z); }
    public static void func_187447_r(int mode) { GL11.glBegin(mode); }
    public static void func_187437_J() { GL11.glEnd(); }
    public static void func_187426_b(float u, float v) { GL11.glTexCoord2f(u, v); }
    public static void func_187435_e(float x, float y, float z) { GL11.glVertex3f(x, y, z); }

    public static void func_179120_a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void func_187428_a(SourceFactor srcRgb, DestFactor dstRgb, SourceFactor srcAlpha, DestFactor dstAlpha) {
        func_179120_a(srcRgb.field_187395_p, dstRgb.field_187345_o, srcAlpha.field_187395_p, dstAlpha.field_187345_o);
    }

    /**
     * Only four factors exist here, while Minecraft's enums list the other GL blend factors as
     * well, such as DST_COLOR.
     */
    public enum SourceFactor {
        ONE(GL11.GL_ONE), ZERO(GL11.GL_ZERO), SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int field_187395_p;

        SourceFactor(int value) { this.field_187395_p = value; }
    }

    public enum DestFactor {
        ONE(GL11.GL_ONE), ZERO(GL11.GL_ZERO), SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int field_187345_o;

        DestFactor(int value) { this.field_187345_o = value; }
    }
}
