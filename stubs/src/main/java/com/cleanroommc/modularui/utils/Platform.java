package com.cleanroommc.modularui.utils;

import org.lwjgl.opengl.GL11;

/** Stand-in for ModularUI's Platform: GL state for drawing text. */
public final class Platform {
    private Platform() {
    }

    public static void setupDrawFont() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
