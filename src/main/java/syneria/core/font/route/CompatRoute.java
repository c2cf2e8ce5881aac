/*
 * Builds the compat route's layout by handing the font renderer, the raw source, the same source
 * wrapped in a StructuredText, the colour and the shadow flag to a new CompatRouteLayout.
 */
package syneria.core.font.route;

import syneria.api.text.route.TextRenderRouteLayout;
import syneria.text.StructuredText;

import net.minecraft.client.gui.FontRenderer;

/**
 * Builds the compat route's layout, which measures and draws through the font renderer.
 */
public final class CompatRoute {
    private CompatRoute() {
    }

    public static TextRenderRouteLayout layout(FontRenderer font, String source, int argb, boolean shadow) {
        return new CompatRouteLayout(font, source, new StructuredText(source), argb, shadow);
    }
}
