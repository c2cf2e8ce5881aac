/*
 * Starts one client in a temporary game directory and tests CosmicTextRenderer end to end: its
 * cache counts and disk cache, the fallback used while a layout is built in the background, an
 * atlas that starts over when full, the limits of the async queue, hot templates, and the AWT
 * fallback's measuring and width fitting. Pixel checks render a frame, draw, take a screenshot and
 * look for bright pixels. The first two tests use the shared renderer from FontManager. The others
 * build their own instances and close them.
 */
package syneria.core.font.cosmic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.ClientSupport;
import syneria.core.font.FontManager;
import syneria.core.font.awt.AwtAsyncFallbackGlyphRenderer;
import syneria.core.font.awt.FontSet;
import syneria.core.font.awt.providers.AwtTtfGlyphProvider;
import syneria.core.font.backend.TextRenderResult;

class CosmicTextRendererTest {
    @TempDir
    static Path gameDir;
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        minecraft = ClientSupport.start(gameDir);
        minecraft.field_71474_y.field_74335_Z = 1;
    }

    /**
     * FontManager's shared instance, so state carries over between the tests that use it.
     */
    private static CosmicTextRenderer renderer() {
        return FontManager.INSTANCE.getCosmicTextRenderer();
    }

    @Test
    void cacheStateCountsWhatIsRenderedAndClearEmptiesItWithTheDisk() throws Exception {
        CosmicTextRenderer renderer = renderer();
        // Starts from empty in-memory caches. The true form at the end also removes the disk
        // entries.
        renderer.clearCaches(false);
        // Layout is finished in the background, so this polls for up to 50 frames until an atlas
        // result comes back.
        for (int frame = 0; frame < 50 && !(renderer.render("缓存 state", 16.0F, -1) instanceof CosmicAtlasTextResult); frame++) {
            Thread.sleep(10L);
        }
        renderer.prewarmGlyphAtlas("中文字");
        CosmicTextRenderer.CacheManagementState state = renderer.cacheManagementState();
        assertTrue(state.available);
        assertEquals(1, state.renderEntries);
        assertTrue(state.measureEntries > 0 && state.characterEntries > 0);
        // 缓, 存, space, s, t, a, e, then 中, 文, 字.
        assertEquals(10, state.glyphEntries);
        // Every glyph was new, so each one counted at least one miss.
        assertTrue(state.glyphMisses >= 10);
        Path directory = Path.of(state.directory);
        assertTrue(directory.startsWith(gameDir.toAbsolutePath()));
        // Disk writes happen in the background, so this polls for up to 2 s before checking the
        // bytes.
        for (int i = 0; i < 200 && renderer.cacheManagementState().diskEntries == 0; i++) {
            Thread.sleep(10L);
        }
        assertTrue(renderer.cacheManagementState().diskBytes > 0);

        renderer.prewarmGlyphAtlas("中文字新");
        // Only 新 is new, so the count goes from 10 to 11.
        assertEquals(11, renderer.cacheManagementState().glyphEntries);

        renderer.clearCaches(true);
        state = renderer.cacheManagementState();
        assertEquals(0, state.renderEntries + state.measureEntries + state.characterEntries + state.glyphEntries);
        assertEquals(0, state.diskEntries);
        assertFalse(Files.exists(directory.resolve("sdf-mask")));
    }

    @Test
    void aNewStringIsDrawnByTheFallbackUntilItsLayoutIsReady() throws Exception {
        CosmicTextRenderer renderer = renderer();
        // The first render of an unseen string returns a non-atlas result with the same advance
        // that measure gives.
        TextRenderResult first = renderer.render("异步 first", 24.0F, 0xFFFFFFFF);
        assertFalse(first instanceof CosmicAtlasTextResult);
        assertEquals(renderer.measure("异步 first", 24.0F), first.advance());
        Main.render();
        first.draw(10.0F, 200.0F, 1.0F);
        // The rightmost bright pixel in rows 200..230 must reach beyond 80% of the advance, which
        // shows the fallback really drew.
        assertTrue(right(Main.screenshot(null), 200, 230) > 10 + first.advance() * 0.8F);
        TextRenderResult later = first;
        for (int frame = 0; frame < 100 && !(later instanceof CosmicAtlasTextResult); frame++) {
            Thread.sleep(10L);
            later = renderer.render("异步 first", 24.0F, 0xFFFFFFFF);
        }
        assertInstanceOf(CosmicAtlasTextResult.class, later);
        assertTrue(renderer.cacheVisualState().async.completed > 0);
    }

    @Test
    void aFullAtlasStartsOverAndTextStillDraws() throws Exception {
        // Uses its own renderer, so filling its atlas leaves the shared instance alone.
        CosmicTextRenderer renderer = new CosmicTextRenderer(minecraft.func_110442_L(), 0, false);
        StringBuilder range = new StringBuilder();
        for (int codePoint = 0x4E00; codePoint < 0x4E00 + 5000; codePoint++) {
            range.appendCodePoint(codePoint);
        }
        renderer.prewarmGlyphAtlas(range.toString());
        int packed = renderer.cacheManagementState().glyphEntries;
        assertTrue(packed > 0 && packed < 5000, "packed " + packed);
        Main.render();
        // The last two of the range: packed only because the atlas started over.
        renderer.render("\u6186\u6187", 24.0F, 0xFFFFFFFF).draw(10.0F, 200.0F, 1.0F);
        // Some brightness in the area of the drawn text shows that the two glyphs drew after the
        // restart.
        assertTrue(ClientSupport.bright(Main.screenshot(null), 10, 200, 80, 230) > 50);
        renderer.close();
    }

    @Test
    void theAsyncQueueDropsPastItsCapacity() {
        CosmicTextRenderer renderer = new CosmicTextRenderer(minecraft.func_110442_L(), 1, true);
        String[] texts = new String[200];
        for (int i = 0; i < texts.length; i++) {
            StringBuilder text = new StringBuilder();
            for (int glyph = 0; glyph < 10; glyph++) {
                // 200 texts of 10 ideographs each, all different, starting at U+5000.
                text.appendCodePoint(0x5000 + i * 10 + glyph);
            }
            texts[i] = text.toString();
            renderer.measure(texts[i], 16.0F);
        }
        // All 200 are rendered without waiting, so the 64-slot queue must drop at least 100.
        for (String text : texts) {
            renderer.render(text, 16.0F, -1);
        }
        CosmicTextRenderer.CacheVisualState.AsyncState async = renderer.cacheVisualState().async;
        assertEquals(64, async.capacity);
        assertTrue(async.dropped >= 100, "dropped " + async.dropped);
        assertTrue(async.queued <= 64);
        renderer.close();
    }

    @Test
    void atMostTheQueueCapacityOfLayoutsWaitUnasked() throws Exception {
        CosmicTextRenderer renderer = new CosmicTextRenderer(minecraft.func_110442_L(), 1, false);
        for (int i = 0; i < 200; i++) {
            // A text that changes every frame and is never asked for again.
            renderer.render("frame " + (char) ('a' + i % 26) + (char) ('a' + i / 26), 16.0F, -1);
            // Waits up to about 1 s until this text's layout has completed, so all 200 complete.
            for (int wait = 0; wait < 1000 && renderer.cacheVisualState().async.completed <= i; wait++) {
                Thread.sleep(1L);
            }
        }
        CosmicTextRenderer.CacheVisualState.AsyncState async = renderer.cacheVisualState().async;
        assertEquals(200L, async.completed);
        // Even though 200 layouts completed and none was asked for again, only 64 stay ready.
        assertEquals(64, async.ready);
        renderer.close();
    }

    @Test
    void aHotTemplateIsLaidOutAtOnceForEachNewValue() throws Exception {
        CosmicTextRenderer renderer = new CosmicTextRenderer(minecraft.func_110442_L(), 1, false);
        TextRenderResult result = null;
        // Thirty values of one "HP n/100" pattern, 30 ms apart. The template is compiled once, and
        // the last value already comes back as an atlas result.
        for (int value = 0; value < 30; value++) {
            result = renderer.render("HP " + value + "/100", 16.0F, -1);
            Thread.sleep(30L);
        }
        assertEquals(1L, renderer.cacheVisualState().adaptiveCompiled);
        assertInstanceOf(CosmicAtlasTextResult.class, result);
        renderer.close();
    }

    @Test
    void fallbackMeasuresAdvancesAndSqueezesToTheLimit() throws Exception {
        AwtTtfGlyphProvider provider = AwtTtfGlyphProvider.load(minecraft.func_110442_L(), "noto_sans_sc-regular.otf",
                16.0F, 2.0F, 0.0F, 0.0F, 0.0F, false, 0.0F, true, "gray", true, 0, 0.0F, false);
        float a = provider.getGlyph('a').getAdvance();
        float b = provider.getGlyph('b').getAdvance();
        AwtAsyncFallbackGlyphRenderer fallback = new AwtAsyncFallbackGlyphRenderer(new FontSet(List.of(provider)), 16.0F);
        // The newline adds no advance. With the flag true, "ab" measures 2.0 wider.
        assertEquals(a + b, fallback.measure("a\nb", false), 1.0E-4F);
        assertEquals(a + b + 2.0F, fallback.measure("ab", true), 1.0E-4F);

        float measured = fallback.measure("HHHH", false);
        Main.render();
        // With half the measured width as the limit, the right edge must land between a third and
        // a half (+2 px) of the width. At 1.5 times, the text spreads past 1.3 times.
        fallback.draw("HHHH", 10.0F, 300.0F, 16.0F, measured / 2.0F, 0xFFFFFF, 1.0F, false, false, false, false);
        int squeezed = right(Main.screenshot(null), 300, 330);
        Main.render();
        fallback.draw("HHHH", 10.0F, 300.0F, 16.0F, measured * 1.5F, 0xFFFFFF, 1.0F, false, false, false, false);
        int stretched = right(Main.screenshot(null), 300, 330);
        assertTrue(squeezed <= 10 + measured / 2.0F + 2 && squeezed > 10 + measured / 3.0F, squeezed + " of " + measured);
        assertTrue(stretched > 10 + measured * 1.3F, stretched + " of " + measured);
        fallback.close();
    }

    /** The rightmost bright pixel between two rows. */
    private static int right(BufferedImage frame, int top, int bottom) {
        // Reads only the lowest (blue) byte of each pixel and returns -1 if no pixel is above 160.
        int right = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getRGB(x, y) & 0xFF) > 160) {
                    right = Math.max(right, x);
                }
            }
        }
        return right;
    }
}
