/*
 * Checks how NfrGlyphViewerPanel parses code point text and how it pages through a range, with no
 * client running.
 */
package syneria.client.gui.component.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NfrGlyphViewerPanelTest {
    @Test
    void codePointsParseAsHexWhenMarkedOrLettered() {
        NfrGlyphViewerPanel viewer = new NfrGlyphViewerPanel();
        viewer.setRange(0x10, 0x10FFFF);
        // Text is read as hex when it starts with U+ or 0x or holds a letter, as 1f600 does; plain
        // digits such as 100 are decimal.
        viewer.setStartText("U+4E00");
        assertEquals(0x4E00, viewer.rangeStart());
        viewer.setStartText("0x41");
        assertEquals(0x41, viewer.rangeStart());
        viewer.setStartText("1f600");
        assertEquals(0x1F600, viewer.rangeStart());
        viewer.setStartText("100");
        assertEquals(100, viewer.rangeStart());
        // Empty text keeps the previous start of 100 while the field shows empty, and a negative
        // number gives 0.
        viewer.setStartText("");
        assertEquals(100, viewer.rangeStart());
        assertEquals("", viewer.startText());
        viewer.setStartText("-5");
        assertEquals(0, viewer.rangeStart());
    }

    @Test
    void pagesSkipTheSurrogatesAndTheLastPageStays() {
        NfrGlyphViewerPanel viewer = new NfrGlyphViewerPanel();
        // Pages are 0x20 wide. From 0xD7E0, the next page skips the surrogates to 0xE000, and a
        // further step at the range's last page changes nothing. Going back lands on 0xD7FF, the
        // last code point below the surrogates.
        viewer.setRange(0xD7E0, 0xE010);
        viewer.nextPage();
        assertEquals(0xE000, viewer.pageStart());
        viewer.nextPage();
        assertEquals(0xE000, viewer.pageStart());
        viewer.previousPage();
        assertEquals(0xD7FF, viewer.pageStart());
        viewer.presetAscii();
        // The ASCII preset starts at 0x20, so three steps reach 0x60 and then stop there.
        viewer.nextPage();
        viewer.nextPage();
        viewer.nextPage();
        assertEquals(0x60, viewer.pageStart());
    }
}
