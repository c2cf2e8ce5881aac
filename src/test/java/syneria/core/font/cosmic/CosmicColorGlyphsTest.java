/*
 * Checks that CosmicColorGlyphs, using the bundled font, turns only the code points that font
 * covers into glyphs, both through a page render and a batch render, and that both give the same
 * glyphs. After close, rendering returns nothing instead of failing.
 */
package syneria.core.font.cosmic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.client.resources.SimpleReloadableResourceManager;

import org.junit.jupiter.api.Test;

class CosmicColorGlyphsTest {
    @Test
    void pagesAndBatchesDecodeCoveredCodePointsOnly() {
        // Availability is true even with an empty resource manager.
        assertTrue(CosmicColorGlyphs.isAvailable(new SimpleReloadableResourceManager()));
        // U+E000 is private use: the bundled font has no glyph for it.
        int[] points = {'A', 0x4E2D, ' ', 0xE000};
        Map<Integer, CosmicColorGlyphs.Glyph> page = CosmicColorGlyphs.renderPage(points, 9.0F, 4.0F);
        // 'A', U+4E2D and the space are covered, and U+E000 is not, so three glyphs are returned.
        assertEquals(3, page.size());
        assertFalse(page.containsKey(0xE000));
        CosmicColorGlyphs.Glyph ideograph = page.get(0x4E2D);
        assertTrue(ideograph.advance() > page.get((int) 'A').advance());
        // The mask holds one byte per pixel, row by row.
        assertEquals(ideograph.width() * ideograph.height(), ideograph.mask().length);
        assertFalse(ideograph.color());
        // The space has an entry but no ink, so its width is 0.
        assertEquals(0, page.get((int) ' ').width());

        Map<Integer, CosmicColorGlyphs.Glyph> batch = CosmicColorGlyphs.renderBatch(points, 9.0F, 4.0F);
        assertEquals(page.keySet(), batch.keySet());
        assertEquals(ideograph.width(), batch.get(0x4E2D).width());
        assertNotNull(CosmicColorGlyphs.render('A', 9.0F, 4.0F));
        // 0xD800 is a lone high surrogate, not a character, so no glyph is made.
        assertNull(CosmicColorGlyphs.render(0xD800, 9.0F, 4.0F));
        CosmicColorGlyphs.close();
        // After close, a page render returns an empty map.
        assertTrue(CosmicColorGlyphs.renderPage(points, 9.0F, 4.0F).isEmpty());
    }
}
