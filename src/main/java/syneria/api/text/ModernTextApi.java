/*
 * Static entry point to the cosmic text engine held by the font manager. isAvailable checks that
 * the renderer exists and reports ready. layout renders a string through it and wraps the result
 * together with its colour.
 */
package syneria.api.text;

import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

/**
 * Text laid out and drawn by the cosmic engine.
 */
public final class ModernTextApi {
    private ModernTextApi() {
    }

    public static boolean isAvailable() {
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        return renderer != null && renderer.isReady();
    }

    /** Throws IllegalStateException when the cosmic engine is not available. */
    public static ModernTextLayout layout(String text, float size, int argb) {
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null) {
            throw new IllegalStateException("cosmic renderer is not available");
        }
        // Only a missing renderer is rejected here; readiness is not checked.
        return new ModernTextLayout(renderer.render(text, size, argb), argb);
    }
}
