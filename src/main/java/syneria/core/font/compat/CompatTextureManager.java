package syneria.core.font.compat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Tracks one owner's page textures by ResourceLocation, binds them on texture unit 0, and deletes
 * those that are replaced or released. The map is guarded by this object's lock, while deletion
 * runs inline when minecraft is null or func_152345_ab returns true, and otherwise is handed to
 * func_152344_a as a task.
 */
final class CompatTextureManager {
    private final Map<ResourceLocation, CompatPageTexture> textures = new LinkedHashMap<>();
    private final String owner;

    CompatTextureManager(String owner) {
        this.owner = owner;
    }

    synchronized CompatPageTexture get(ResourceLocation location) {
        return location == null ? null : textures.get(location);
    }

    synchronized void put(ResourceLocation location, CompatPageTexture texture) {
        if (location == null || texture == null) return;
        CompatPageTexture previous = textures.put(location, texture);
        // Putting the same instance again under its location leaves it alive; only a different,
        // displaced texture is deleted.
        if (previous != null && previous != texture) delete(previous);
    }

    /**
     * A null or unknown location returns false without touching GL state.
     */
    boolean bind(ResourceLocation location) {
        final CompatPageTexture texture;
        synchronized (this) {
            // Поиск текстуры идёт под lock, GL-вызовы выполняются вне его.
            texture = location == null ? null : textures.get(location);
        }
        if (texture == null) return false;
        // Юнит 0 и привязка меняются и в GlStateManager, и напрямую в GL,
        // чтобы кэш состояния совпадал с реальным.
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager.func_179144_i(texture.func_110552_b());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.func_110552_b());
        return true;
    }

    synchronized void release(CompatPageTexture texture) {
        if (texture == null) return;
        // Only one map entry holding this texture is removed, and the texture is deleted whether
        // or not it was mapped.
        textures.values().remove(texture);
        delete(texture);
    }

    synchronized void release(ResourceLocation location, CompatPageTexture texture) {
        if (texture == null) return;
        // The mapping is dropped only if it still points at this texture, so a newer texture
        // stored under the same location survives.
        if (location != null && textures.get(location) == texture) {
            textures.remove(location);
        }
        delete(texture);
    }

    synchronized void clear() {
        // Deletions may run later as tasks, but the map is emptied at once.
        for (CompatPageTexture texture : textures.values()) {
            delete(texture);
        }
        textures.clear();
    }

    synchronized int size() { return textures.size(); }

    String owner() { return owner; }

    private void delete(final CompatPageTexture texture) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.func_152345_ab()) {
            deleteOnRenderThread(texture);
            return;
        }
        minecraft.func_152344_a(() -> deleteOnRenderThread(texture));
    }

    private void deleteOnRenderThread(CompatPageTexture texture) {
        if (texture == null) return;
        int textureId = texture.func_110552_b();
        // The active unit and its binding are read before unbinding, because unbinding switches
        // units.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int activeBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        // Only unit 0 and the active unit are checked; the id stays bound on any other unit.
        unbindIfCurrent(GL13.GL_TEXTURE0, textureId);
        if (active != GL13.GL_TEXTURE0) unbindIfCurrent(active, textureId);
        selectTextureUnit(active);
        // If the deleted texture was the active binding, that unit is left with 0 bound.
        if (activeBinding != textureId) {
            GlStateManager.func_179144_i(activeBinding);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, activeBinding);
        }
        // Called last, once the id is no longer bound on either checked unit.
        texture.func_147631_c();
    }

    private static void unbindIfCurrent(int unit, int textureId) {
        selectTextureUnit(unit);
        if (GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) == textureId) {
            GlStateManager.func_179144_i(0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
    }

    private static void selectTextureUnit(int unit) {
        GlStateManager.func_179138_g(unit);
        GL13.glActiveTexture(unit);
    }
}
