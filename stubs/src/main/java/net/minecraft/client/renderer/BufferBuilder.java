package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for Minecraft's BufferBuilder: collects the vertices of one draw (position, texture
 * coordinate, colour) until the Tessellator draws them.
 */
public class BufferBuilder {
    private float[] data = new float[1024];
    private int[] colors = new int[256];
    private int size;
    private int color;
    private int mode;
    private VertexFormat format;
    private boolean drawing;
    private final float[] vertex = new float[5];

    public void func_181668_a(int mode, VertexFormat format) {
        if (drawing) {
            throw new IllegalStateException("Already building!");
        }
        this.drawing = true;
        this.mode = mode;
        this.format = format;
        this.size = 0;
    }

    public BufferBuilder func_181662_b(double x, double y, double z) {
        vertex[0] = (float) x;
        vertex[1] = (float) y;
        vertex[2] = (float) z;
        return this;
    }

    public BufferBuilder func_187315_a(double u, double v) {
        vertex[3] = (float) u;
        vertex[4] = (float) v;
        return this;
    }

    public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) {
        color = Math.round(alpha * 255.0F) << 24 | Math.round(red * 255.0F) << 16
                | Math.round(green * 255.0F) << 8 | Math.round(blue * 255.0F);
        return this;
    }

    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        return func_181666_a(red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F);
    }

    public void func_181675_d() {
        if (size + vertex.length > data.length) {
            float[] bigger = new float[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
            int[] moreColors = new int[colors.length * 2];
            System.arraycopy(colors, 0, moreColors, 0, colors.length);
            colors = moreColors;
        }
        colors[size / vertex.length] = color;
        System.arraycopy(vertex, 0, data, size, vertex.length);
        size += vertex.length;
    }

    /** Draws the collected vertices with GL11 and ends the draw. */
    void draw() {
        if (!drawing) {
            throw new IllegalStateException("Not building!");
        }
        drawing = false;
        // Draws in immediate mode with glBegin and glEnd, where Minecraft uploads the built byte
        // buffer as vertex arrays.
        GL11.glBegin(mode);
        for (int offset = 0; offset < size; offset += vertex.length) {
            if (format.func_177346_d()) {
                int color = colors[offset / vertex.length];
                GL11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >>> 24));
            }
            if (format.hasTexture()) {
                GL11.glTexCoord2f(data[offset + 3], data[offset + 4]);
            }
            GL11.glVertex3f(data[offset], data[offset + 1], data[offset + 2]);
        }
        GL11.glEnd();
        size = 0;
    }
}
