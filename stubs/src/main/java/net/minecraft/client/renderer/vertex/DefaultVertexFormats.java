package net.minecraft.client.renderer.vertex;

/** Stand-in for Minecraft's DefaultVertexFormats: the formats the mod draws with. */
public class DefaultVertexFormats {
    public static final VertexFormat field_181706_f = new VertexFormat(false, true);
    public static final VertexFormat field_181707_g = new VertexFormat(true, false);
    public static final VertexFormat field_181709_i = new VertexFormat(true, true);
}
