package syneria.core.font;

import syneria.SyneRia;
import syneria.core.font.cosmic.CosmicTextRenderer;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;

/**
 * Owns the mod's font engines and makes them anew on every resource reload, closing the old ones.
 */
public final class FontManager implements IResourceManagerReloadListener {
    public static final FontManager INSTANCE = new FontManager();

    private volatile CosmicTextRenderer cosmicTextRenderer;

    private FontManager() {
    }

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
    }

    /** The renderer made on the last reload, or null. */
    public CosmicTextRenderer getCosmicTextRenderer() {
        return cosmicTextRenderer;
    }
}
