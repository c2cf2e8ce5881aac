package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.client.resources.IResourceManager;

import org.lwjgl.opengl.GL11;

/** Stand-in for Minecraft's AbstractTexture: a lazily generated GL texture name. */
public abstract class AbstractTexture {
    protected int field_110553_a = -1;

    public int func_110552_b() {
        if (field_110553_a == -1) {
            field_110553_a = GL11.glGenTextures();
        }
        return field_110553_a;
    }

    public void func_147631_c() {
        if (field_110553_a != -1) {
            GL11.glDeleteTextures(field_110553_a);
            field_110553_a = -1;
        }
    }

    public abstract void func_110551_a(IResourceManager resourceManager) throws IOException;
}
