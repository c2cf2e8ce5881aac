/*
 * Checks that the compat route's layout measures text with a FontRenderer stub in which each
 * letter advances 6 and a space 4. It also checks that hit testing and fitting clamp at both ends
 * of the text.
 */
package syneria.core.font.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;

import syneria.api.text.TextVisualBounds;
import syneria.api.text.route.TextRenderRouteLayout;

class CompatRouteTest {
    @Test
    void layoutMeasuresAndHitTestsThroughTheFontRenderer() {
        FontRenderer font = new FontRenderer(new GameSettings(), new ResourceLocation("font"), null, false);
        TextRenderRouteLayout layout = CompatRoute.layout(font, "abc def", 0xFFFFFFFF, true);
        // "abc def" measures 6+6+6+4+6+6+6 = 40, and the 9.0F height equals the font's
        // field_78288_b.
        assertEquals(40.0F, layout.advance());
        assertEquals(new TextVisualBounds(0.0F, 0.0F, 40.0F, 9.0F), layout.visualBounds());
        // 13.7 falls between the boundary after b (12) and the one after c (18), which gives index
        // 2.
        assertEquals(2, layout.sourceIndexAt(13.7F));
        assertEquals(0, layout.sourceIndexAt(-1.0F));
        assertEquals(7, layout.sourceIndexAt(50.0F));
        assertEquals(18.0F, layout.widthToSource(3));
        assertEquals(40.0F, layout.widthToSource(99));
        // Fitting 10 from the end takes only f (6), because adding e would make 12.
        assertEquals(6, layout.sourceStartFittingReverse(10.0F));
        assertEquals("abc def", layout.structuredText().source());
    }
}
