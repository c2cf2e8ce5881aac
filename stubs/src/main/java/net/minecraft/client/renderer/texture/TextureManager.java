package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** Stand-in for Minecraft's TextureManager: textures kept by location, bound by their GL ids. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final IResourceManager resourceManager;

    public TextureManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public boolean func_110579_a(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.func_110551_a(resourceManager);
        } catch (IOException error) {
            return false;
        }
        textures.put(location, texture);
        return true;
    }

    public void func_110577_a(ResourceLocation location) {
        AbstractTexture texture = textures.get(location);
        // A location that was never registered binds texture 0 here, while Minecraft loads it from
        // the resources as a new texture.
        GlStateManager.func_179144_i(texture == null ? 0 : texture.func_110552_b());
    }
}
