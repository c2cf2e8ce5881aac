/*
 * Singleton reload listener that rebuilds two font engines on every resource reload and hands them
 * out through volatile getters to any thread. For each engine the field is cleared before the old
 * one is closed, so a concurrent getter sees null rather than a closed engine, and then the
 * replacement is built. A failed build is logged and leaves null, which SyneriaFontRenderer treats
 * as vanilla drawing. The first reload that finds a Minecraft instance also replaces field_71466_p
 * with a SyneriaFontRenderer.
 */
package syneria.core.font;

import syneria.SyneRia;
import syneria.core.font.compat.CompatFontEngine;
import syneria.core.font.cosmic.CosmicTextRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/**
 * Owns the mod's font engines and makes them anew on every resource reload, closing the old ones;
 * the first reload installs the hooked font renderer as the game's.
 */
public final class FontManager implements IResourceManagerReloadListener {
    public static final FontManager INSTANCE = new FontManager();

    private volatile CosmicTextRenderer cosmicTextRenderer;
    private volatile CompatFontEngine compatFontEngine;

    private FontManager() {
    }

    /**
     * Synchronized so two reloads cannot interleave their close-and-rebuild steps. Throwable is
     * caught so a failing cosmic renderer still lets the compat engine and the renderer swap go
     * ahead.
     */
    @Override
    public synchronized void func_110549_a(IResourceManager resourceManager) {
        CosmicTextRenderer previous = cosmicTextRenderer;
        cosmicTextRenderer = null;
        if (previous != null) {
            previous.close();
        }
        try {
            cosmicTextRenderer = new CosmicTextRenderer(resourceManager);
        } catch (Throwable error) {
            SyneRia.LOGGER.warn("Cosmic: renderer could not be created", error);
        }
        CompatFontEngine previousCompat = compatFontEngine;
        compatFontEngine = null;
        if (previousCompat != null) {
            previousCompat.close();
        }
        try {
            compatFontEngine = new CompatFontEngine(resourceManager);
        } catch (Throwable error) {
            SyneRia.LOGGER.warn("Compat: engine could not be created", error);
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // The instanceof test makes the swap happen once; later reloads keep the installed
        // renderer, which picks up each new engine because it calls getCompatFontEngine on every
        // use.
        if (minecraft != null && !(minecraft.field_71466_p instanceof SyneriaFontRenderer)) {
            minecraft.field_71466_p = new SyneriaFontRenderer(minecraft.field_71474_y,
                    new ResourceLocation("textures/font/ascii.png"), minecraft.func_110434_K(), false);
        }
    }

    /** The compat engine made on the last reload, or null. */
    public CompatFontEngine getCompatFontEngine() {
        return compatFontEngine;
    }

    /** The renderer made on the last reload, or null. */
    public CosmicTextRenderer getCosmicTextRenderer() {
        return cosmicTextRenderer;
    }
}
