/*
 * Runs a client with debug.cacheOverlay on and checks the panel that CosmicCacheOverlayRenderer
 * draws. The panel stays hidden until F3 sets field_74330_P. With Alt held, it is dragged and
 * pinned through xdotool input. Its position is written to syneria.properties only on mouse
 * release. A pinned panel can still be drawn by renderPinned once the debug setting is off. The
 * second test swaps in a recording FontRenderer for one frame to check the async row and the
 * texturing state of every overlay string. Both tests share one client and one settings file, so
 * each rewrites the file before relying on it.
 */
package syneria.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.main.Main;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import syneria.ClientSupport;
import syneria.api.text.ModernTextApi;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

class CosmicCacheOverlayTest {
    @TempDir
    static Path gameDir;
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        minecraft = ClientSupport.start(gameDir, "debug.cacheOverlay=true");
        minecraft.field_71474_y.field_74335_Z = 1;
    }

    /**
     * Renders a frame, draws the given text at (10, 10) through ModernTextApi, and returns the
     * screenshot, which is also written to target/overlay.png.
     */
    private static BufferedImage frame(String text) throws Exception {
        Main.render();
        ModernTextApi.layout(text, 16.0F, 0xFFFFFFFF).draw(10.0F, 10.0F);
        return Main.screenshot(new File("target/overlay.png"));
    }

    @Test
    void overlayShowsWithF3AndMovesAndPinsWithAltHeld() throws Exception {
        Rectangle bounds = CosmicCacheOverlayRenderer.panelBounds(854, 480);
        assertFalse(panelDrawn(frame("before F3"), bounds));
        ClientSupport.xdotool("search", "--name", "Minecraft", "windowfocus", "--sync", "key", "F3");
        // The key press reaches the game asynchronously, so up to 50 frames are pumped until
        // field_74330_P turns on.
        for (int i = 0; i < 50 && !minecraft.field_71474_y.field_74330_P; i++) {
            Main.frame();
        }
        assertTrue(minecraft.field_71474_y.field_74330_P);
        for (int i = 0; i < 5; i++) {
            frame("frame " + i);
        }
        assertTrue(panelDrawn(frame("frame 5"), bounds));

        // Alt held: drag the title bar 40 right and 30 up, then click PIN.
        ClientSupport.xdotool("search", "--name", "Minecraft", "windowfocus", "--sync", "keydown", "alt",
                "mousemove", "--window", "%1", String.valueOf(bounds.x + 100), String.valueOf(bounds.y + 8),
                "mousedown", "1");
        frames(5);
        // Moving from (x + 100, y + 8) to (x + 140, y - 22) is the 40 right and 30 up that the
        // panel must follow while the button is down.
        ClientSupport.xdotool("search", "--name", "Minecraft", "mousemove", "--window", "%1",
                String.valueOf(bounds.x + 140), String.valueOf(bounds.y - 22));
        frames(5);
        // While dragging, the new x is already live in SyneriaConfig but not yet in the file; only
        // the mouseup that follows saves it.
        assertEquals(bounds.x + 40, SyneriaConfig.cacheOverlayX());
        assertFalse(settingsFile().contains("cacheOverlay.x"));
        ClientSupport.xdotool("mouseup", "1");
        frames(5);
        assertTrue(settingsFile().contains("cacheOverlay.x=" + (bounds.x + 40)));
        Rectangle moved = CosmicCacheOverlayRenderer.panelBounds(854, 480);
        // panelBounds now returns the dragged place, moved 30 pixels up.
        assertEquals(bounds.y - 30, moved.y);
        // Unpinned, the panel is drawn where it was dragged: its right 40 px lie outside the old place.
        assertTrue(panelDrawn(frame("moved"), new Rectangle(bounds.x + bounds.width - 2, moved.y, 42, moved.height)));
        ClientSupport.xdotool("search", "--name", "Minecraft", "mousemove", "--window", "%1",
                String.valueOf(moved.x + moved.width - 30), String.valueOf(moved.y + 8), "click", "1");
        frames(5);
        ClientSupport.xdotool("keyup", "alt");
        assertTrue(CosmicCacheOverlayRenderer.isPinned());
        assertTrue(settingsFile().contains("cacheOverlay.pinned=true"));

        // With the F3 flag cleared, only the pin keeps the panel on screen.
        minecraft.field_71474_y.field_74330_P = false;
        assertTrue(panelDrawn(frame("pinned"), moved));
        // Rewriting the file without debug.cacheOverlay turns the overlay setting off while
        // keeping the pin. The normal frame then leaves the panel out, yet a direct renderPinned
        // call still draws it.
        Files.writeString(gameDir.resolve("config/syneria.properties"), "cacheOverlay.pinned=true");
        SyneriaConfig.load(gameDir.resolve("config/syneria.properties").toFile());
        assertFalse(panelDrawn(frame("overlay off"), moved));
        CosmicCacheOverlayRenderer.renderPinned(0.0F);
        assertTrue(panelDrawn(Main.screenshot(null), CosmicCacheOverlayRenderer.panelBounds(854, 480)));
    }

    @Test
    void theAsyncRowRatesCompletedLayoutsAgainstDroppedOnes() throws Exception {
        // Restores debug.cacheOverlay, which the other test in this class overwrites with the pin
        // alone.
        Files.writeString(gameDir.resolve("config/syneria.properties"), "debug.cacheOverlay=true");
        SyneriaConfig.load(gameDir.resolve("config/syneria.properties").toFile());
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        // Renders once, then polls every 10 ms, up to 100 times or about a second, until the async
        // completed counter is non-zero.
        renderer.render("async row", 16.0F, -1);
        for (int i = 0; i < 100 && renderer.cacheVisualState().async.completed == 0L; i++) {
            Thread.sleep(10L);
        }
        assertEquals(0L, renderer.cacheVisualState().async.dropped);
        List<String> drawn = new ArrayList<>();
        List<String> untextured = new ArrayList<>();
        FontRenderer game = minecraft.field_71466_p;
        // A FontRenderer subclass records every string drawn and whether GL_TEXTURE_2D was on when
        // it was drawn. It reports every width as 0.
        minecraft.field_71466_p = new FontRenderer(minecraft.field_71474_y, new ResourceLocation("font"), null, false) {
            @Override
            public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
                drawn.add(text);
                if (!GL11.glIsEnabled(GL11.GL_TEXTURE_2D)) {
                    untextured.add(text);
                }
                return 0;
            }

            @Override
            public int func_78256_a(String text) {
                return 0;
            }
        };
        // The F3 flag is on for this single render. The finally block puts back the game's font
        // and clears the flag even if rendering throws, so later code sees the real renderer.
        minecraft.field_71474_y.field_74330_P = true;
        try {
            Main.render();
        } finally {
            minecraft.field_71466_p = game;
            minecraft.field_71474_y.field_74330_P = false;
        }
        // With at least one completed and no dropped layouts, the async row must end in "100.0%
        // D0".
        assertTrue(drawn.stream().anyMatch(line -> line.endsWith("  100.0% D0")), drawn.toString());
        // Row labels such as "char tex" are text too, drawn with texturing on.
        assertEquals(List.of(), untextured);
    }

    private static String settingsFile() throws Exception {
        return Files.readString(gameDir.resolve("config/syneria.properties"));
    }

    /**
     * Sleeps 10 ms between frames so that xdotool input, delivered outside the game thread, has
     * time to arrive.
     */
    private static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Main.frame();
            Thread.sleep(10L);
        }
    }

    /**
     * Samples every third pixel of the panel, skipping its first 30 rows and a 2-pixel border.
     * Each sample is compared with the pixel at (2, 470) near the bottom-left corner. The panel
     * counts as drawn when the differing samples exceed a twentieth of its area. For example, a
     * 200 by 100 panel gives about 66 by 23, or 1518, samples and needs more than 1000 of them to
     * differ.
     */
    private static boolean panelDrawn(BufferedImage frame, Rectangle bounds) {
        int panel = 0;
        for (int y = bounds.y + 30; y < bounds.y + bounds.height - 2; y += 3) {
            for (int x = bounds.x + 2; x < bounds.x + bounds.width - 2; x += 3) {
                int rgb = frame.getRGB(x, y) & 0xFFFFFF;
                if (rgb != (frame.getRGB(2, 470) & 0xFFFFFF)) {
                    panel++;
                }
            }
        }
        return panel > (bounds.width * bounds.height) / 20;
    }
}
