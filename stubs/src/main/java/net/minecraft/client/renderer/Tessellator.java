package net.minecraft.client.renderer;

/** Stand-in for Minecraft's Tessellator: a BufferBuilder and its draw; the game shares one. */
public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();
    private final BufferBuilder buffer = new BufferBuilder();

    /**
     * Ignores bufferSize, which Minecraft uses to size the buffer.
     */
    public Tessellator(int bufferSize) {
    }

    private Tessellator() {
    }

    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    public BufferBuilder func_178180_c() {
        return buffer;
    }

    public void func_78381_a() {
        buffer.draw();
    }
}
