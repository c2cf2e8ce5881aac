/*
 * Starts the client with --config at 1200 by 1000 and GUI scale 1, takes the NfrSettingsScreen it
 * opens, and drives it with mouse and key calls at fixed content coordinates. Private state of the
 * screen and its panels is read by reflection. This is used to reach each view's section widgets
 * and to check what each click did. All tests share one screen instance, so a test that changes
 * the display restores it in a finally block.
 */
package syneria.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import syneria.ClientSupport;
import syneria.client.gui.component.business.NfrBenchmarkPanel;
import syneria.client.gui.component.business.NfrCacheManagementPanel;
import syneria.client.gui.component.business.NfrGlyphViewerPanel;
import syneria.core.font.FontManager;

/** The settings screen as --config opens it: 1200 by 1000 at GUI scale 1, content from (10, 30). */
class NfrSettingsScreenTest {
    @TempDir
    static Path gameDir;
    private static Minecraft minecraft;
    private static NfrSettingsScreen screen;

    @BeforeAll
    static void start() throws Exception {
        // With headless AWT, the benchmark panel's open-folder button logs the folder path, which
        // the benchmark test checks.
        System.setProperty("java.awt.headless", "true");
        minecraft = ClientSupport.start(List.of("--width", "1200", "--height", "1000", "--guiScale", "1", "--config"), gameDir);
        screen = assertInstanceOf(NfrSettingsScreen.class, minecraft.field_71462_r);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The widget of a view's section. */
    private static Object section(int view, int section) throws Exception {
        Object content = ((List<?>) field(screen, NfrSettingsScreen.class, "views")).get(view);
        Object entry = ((List<?>) field(content, content.getClass().getSuperclass(), "sections")).get(section);
        return entry.getClass().getMethod("widget").invoke(entry);
    }

    /**
     * Draws a frame before each press, then sends it as button 0 at the given screen point.
     */
    private static void click(int x, int y) throws Exception {
        Main.frame();
        screen.func_73864_a(x, y, 0);
    }

    /**
     * Eight backspaces clear the focused field first, which is enough for every value typed here,
     * such as "U+4E00" or "12345".
     */
    private static void type(String text) {
        for (int i = 0; i < 8; i++) {
            screen.func_73869_a('\b', Keyboard.KEY_BACK);
        }
        for (char character : text.toCharArray()) {
            screen.func_73869_a(character, 0);
        }
    }

    @Test
    void benchmarkViewButtonsAndFieldReachThePanel() throws Exception {
        NfrBenchmarkPanel panel = (NfrBenchmarkPanel) section(0, 1);
        // The iterations field's box spans y 676..696 of the content; the buttons sit at y 704..728.
        click(60, 30 + 686);
        type("123456");
        // The iterations field takes at most five characters, so the sixth digit is dropped.
        assertEquals("12345", panel.iterationsText());
        type("100");
        // Buttons sit 128 pixels apart from content x 10, and adding 60 aims inside one; the
        // second button starts a run.
        click(10 + 128 + 60, 30 + 716);
        assertTrue((boolean) field(panel, NfrBenchmarkPanel.class, "running"));
        // Pumps up to 30000 frames while the panel's running flag stays set.
        for (int frame = 0; frame < 30000 && (boolean) field(panel, NfrBenchmarkPanel.class, "running"); frame++) {
            Main.frame();
        }
        assertEquals("Complete", field(panel, NfrBenchmarkPanel.class, "status"));
        // The third button reloads the saved result and the fourth opens the results folder, which
        // under headless AWT only logs its path.
        click(10 + 256 + 60, 30 + 716);
        assertEquals("Loaded last result", field(panel, NfrBenchmarkPanel.class, "status"));
        click(10 + 384 + 60, 30 + 716);
        assertTrue(((List<?>) field(panel, NfrBenchmarkPanel.class, "logs")).stream()
                .anyMatch(line -> line.toString().startsWith("Result folder: ")));
    }

    @Test
    void contentShowsAtAnOddWindowHeight() throws Exception {
        // A height of 801 at GUI scale 2 does not divide evenly. The content must still be drawn,
        // checked as more than 100 lit pixels in the sampled area.
        Display.setDisplayMode(new DisplayMode(1200, 801));
        minecraft.field_71440_d = 801;
        minecraft.field_71474_y.field_74335_Z = 2;
        minecraft.func_147108_a(screen);
        try {
            Main.render();
            // At GUI scale 2 the content, from GUI y 30, starts at window y 60.
            assertTrue(ClientSupport.bright(Main.screenshot(null), 20, 60, 1180, 420) > 100);
        } finally {
            // Puts back the 1200 by 1000 window and scale 1 that the click coordinates of the
            // other tests assume.
            Display.setDisplayMode(new DisplayMode(1200, 1000));
            minecraft.field_71440_d = 1000;
            minecraft.field_71474_y.field_74335_Z = 1;
            minecraft.func_147108_a(screen);
        }
    }

    @Test
    void cacheViewActsOnTheCachesAndTheGlyphViewer() throws Exception {
        // Clicks the second tab, 104 pixels right of the first at y 15, to show view 1, whose
        // sections 1 and 3 are the cache panel and the glyph viewer.
        click(10 + 104 + 50, 15);
        NfrCacheManagementPanel panel = (NfrCacheManagementPanel) section(1, 1);
        NfrGlyphViewerPanel viewer = (NfrGlyphViewerPanel) section(1, 3);
        // Actions at content y 212..236, the viewer from 236, range fields' boxes at 536..556, presets at 564..588.
        click(10 + 128 + 128 + 60, 30 + 224);
        // The click prewarms one chunk; the rest follow in later frames.
        assertTrue((boolean) field(panel, NfrCacheManagementPanel.class, "batchRunning"));
        // Pumps up to 2000 frames until the batch ends; the cache must then hold at least 383
        // glyph entries.
        for (int frame = 0; frame < 2000 && (boolean) field(panel, NfrCacheManagementPanel.class, "batchRunning"); frame++) {
            Main.frame();
        }
        assertTrue(FontManager.INSTANCE.getCosmicTextRenderer().cacheManagementState().glyphEntries >= 383);
        // The first action button empties the glyph entries, and after the second the
        // syneria/cache/cosmic folder must exist.
        click(10 + 60, 30 + 224);
        assertEquals(0, FontManager.INSTANCE.getCosmicTextRenderer().cacheManagementState().glyphEntries);
        click(10 + 128 + 60, 30 + 224);
        assertTrue(Files.isDirectory(gameDir.resolve("syneria/cache/cosmic")));

        click(10 + 50, 30 + 546);
        type("U+4E00");
        click(10 + 128 + 50, 30 + 546);
        type("4E3F");
        assertEquals(0x4E00, viewer.rangeStart());
        assertEquals(0x4E3F, viewer.rangeEnd());
        // The end field still has focus. Plain 10 is read as decimal, which puts the end below the
        // 0x4E00 start, and the viewer swaps the two into 0x0A to 0x4E00.
        type("10");
        assertEquals(0x0A, viewer.rangeStart());
        assertEquals(0x4E00, viewer.rangeEnd());

        // Pages are 0x20 apart. The first preset shows the page at 0x20, the sixth and fifth
        // buttons step one page forward and back, and the fourth selects a range that starts at
        // 0x4E00.
        click(10 + 60, 30 + 576);
        assertEquals(0x20, viewer.pageStart());
        click(10 + 5 * 128 + 60, 30 + 576);
        assertEquals(0x40, viewer.pageStart());
        click(10 + 4 * 128 + 60, 30 + 576);
        assertEquals(0x20, viewer.pageStart());
        click(10 + 3 * 128 + 60, 30 + 576);
        assertEquals(0x4E00, viewer.rangeStart());
        // The second cell of the first row: left 10 + 145, top 45 of the viewer.
        click(10 + 10 + 145 + 20, 30 + 236 + 45 + 20);
        assertEquals("U+4E01  丁", field(viewer, NfrGlyphViewerPanel.class, "status"));
    }
}
