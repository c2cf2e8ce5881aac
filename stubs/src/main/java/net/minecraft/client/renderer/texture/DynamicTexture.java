package net.minecraft.client.renderer.texture;

import java.nio.IntBuffer;

import net.minecraft.client.resources.IResourceManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Stand-in for Minecraft's DynamicTexture: an ARGB int array uploaded as an RGBA texture. */
public class DynamicTexture extends AbstractTexture {
    private final int[] data;
    private final int width;
    private final int height;

    /**
     * Only the size constructor exists here, while Minecraft's class also takes a BufferedImage.
     */
    public DynamicTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new int[width * height];
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, func_110552_b());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        func_110564_a();
    }

    public int[] func_110565_c() {
        return data;
    }

    /** Uploads the array and leaves the texture bound. */
    public void func_110564_a() {
        IntBuffer buffer = BufferUtils.createIntBuffer(data.length);
        buffer.put(data).flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, func_110552_b());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0,
                GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
    }

    @Override
    public void func_110551_a(IResourceManager resourceManager) {
    }
}
