package net.minecraft.client.renderer.vertex;

/** Stand-in for Minecraft's VertexFormat: which elements a vertex carries besides its position. */
public class VertexFormat {
    private final boolean texture;
    private final boolean color;

    public VertexFormat(boolean texture, boolean color) {
        this.texture = texture;
        this.color = color;
    }

    public boolean hasTexture() { return texture; }
    public boolean func_177346_d() { return color; }
}
