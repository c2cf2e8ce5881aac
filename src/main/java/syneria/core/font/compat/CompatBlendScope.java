/*
 * Saves the caller's blend, alpha-test and texture-unit state, then sets a fixed baseline for font
 * drawing: 2D texturing on, alpha test off, straight-alpha blending, and a combine environment on
 * unit 0. Blend and alpha-test values are read in field initializers, which run before the
 * constructor body changes anything. The constructor must run on the thread that owns the GL
 * context. close() must be called on that thread after the draw calls, usually through
 * try-with-resources, to write the saved values back.
 */
package syneria.core.font.compat;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * Owned OpenGL 1.x baseline for vanilla FontRenderer draw calls.
 *
 * <p>Establishes a fixed-function blend and texture-environment baseline on texture
 * unit 0 and restores the caller's state on exit.</p>
 */
public final class CompatBlendScope implements AutoCloseable {
    /**
     * Texture-environment parameters read from unit 0 and written back in close; index i here
     * matches index i in texture0Env.
     */
    private static final int[] TEX_ENV_PNAMES = {
            GL11.GL_TEXTURE_ENV_MODE,
            GL13.GL_COMBINE_RGB,
            GL13.GL_SOURCE0_RGB,
            GL13.GL_OPERAND0_RGB,
            GL13.GL_COMBINE_ALPHA,
            GL13.GL_SOURCE0_ALPHA,
            GL13.GL_OPERAND0_ALPHA,
            GL13.GL_SOURCE1_ALPHA,
            GL13.GL_OPERAND1_ALPHA
    };

    /**
     * Field initializers run before the constructor body, so these hold the blend and alpha-test
     * state as the caller left it.
     */
    private final boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean alphaTestEnabled = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
    private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    /**
     * The unit that was active on entry; close selects it last so the caller ends on its own unit.
     */
    private final int activeTexture;
    private final boolean activeTextureEnabled;
    private final int activeTextureBinding;
    private final boolean texture0Enabled;
    private final int texture0Binding;
    private final int[] texture0Env = new int[TEX_ENV_PNAMES.length];

    public CompatBlendScope() {
        // The active unit's enable flag and binding are read before switching to unit 0. If the
        // caller was on GL_TEXTURE1, the state of both units is kept.
        this.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        this.activeTextureEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        this.activeTextureBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        selectTextureUnit(GL13.GL_TEXTURE0);
        this.texture0Enabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        this.texture0Binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Only unit 0's environment is captured, because it is the only unit whose environment the
        // constructor changes.
        for (int i = 0; i < TEX_ENV_PNAMES.length; i++) {
            texture0Env[i] = GL11.glGetTexEnvi(GL11.GL_TEXTURE_ENV, TEX_ENV_PNAMES[i]);
        }

        GlStateManager.func_179098_w();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GlStateManager.func_179118_c();
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GlStateManager.func_179147_l();
        GL11.glEnable(GL11.GL_BLEND);
        // The color channels blend by source alpha, and the alpha channel uses ONE,
        // ONE_MINUS_SRC_ALPHA. For example, source alpha 0.5 over destination alpha 0.5 stores 0.5
        // + 0.5 × 0.5 = 0.75.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // RGB is taken unchanged from the previous stage, so the texture's color is ignored. Alpha
        // is texture alpha times previous alpha, so a mask texel of 0.5 under a vertex alpha of
        // 1.0 gives 0.5.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_REPLACE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_ALPHA, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_ALPHA, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_ALPHA, GL11.GL_SRC_ALPHA);
    }

    @Override
    public void close() {
        // Unit 0 is selected first because the environment values belong to unit 0 and were read
        // there.
        selectTextureUnit(GL13.GL_TEXTURE0);
        for (int i = 0; i < TEX_ENV_PNAMES.length; i++) {
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, TEX_ENV_PNAMES[i], texture0Env[i]);
        }
        GlStateManager.func_179120_a(srcRgb, dstRgb, srcAlpha, dstAlpha);
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        if (blendEnabled) {
            GlStateManager.func_179147_l();
            GL11.glEnable(GL11.GL_BLEND);
        } else {
            GlStateManager.func_179084_k();
            GL11.glDisable(GL11.GL_BLEND);
        }
        if (alphaTestEnabled) {
            GlStateManager.func_179141_d();
            GL11.glEnable(GL11.GL_ALPHA_TEST);
        } else {
            GlStateManager.func_179118_c();
            GL11.glDisable(GL11.GL_ALPHA_TEST);
        }
        // Unit 0 is restored first, then the caller's unit if it was a different one. When the
        // caller was already on unit 0, both captures describe the same unit, so one restore is
        // enough.
        restoreTextureUnit(GL13.GL_TEXTURE0, texture0Enabled, texture0Binding);
        if (activeTexture != GL13.GL_TEXTURE0) {
            restoreTextureUnit(activeTexture, activeTextureEnabled, activeTextureBinding);
        }
        selectTextureUnit(activeTexture);
    }

    /**
     * Selects the unit, sets its 2D texture enable flag, and rebinds the saved texture. Each raw
     * GL call follows its GlStateManager call so that the driver itself receives the value.
     */
    private static void restoreTextureUnit(int unit, boolean enabled, int binding) {
        selectTextureUnit(unit);
        if (enabled) {
            GlStateManager.func_179098_w();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        } else {
            GlStateManager.func_179090_x();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
        GlStateManager.func_179144_i(binding);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, binding);
    }

    /**
     * Switches the unit through both GlStateManager and GL13 so that the two stay in step.
     */
    private static void selectTextureUnit(int unit) {
        GlStateManager.func_179138_g(unit);
        GL13.glActiveTexture(unit);
    }
}
