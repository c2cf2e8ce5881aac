package net.minecraft.client.resources;

/** Stand-in for Minecraft's IResourceManagerReloadListener. */
public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager resourceManager);
}
