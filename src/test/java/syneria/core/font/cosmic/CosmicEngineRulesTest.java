/*
 * Tests the engine's low-level rules: signed distance values from CosmicSdfGenerator, clamping of
 * opacity, CosmicFieldCache pack files that are shared between instances and checked for format,
 * and the adaptive template cache. The field helper builds the payload layout that the field cache
 * accepts: a 36-byte little-endian header followed by one byte per pixel.
 */
package syneria.core.font.cosmic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmicEngineRulesTest {
    @TempDir
    Path temporary;

    @Test
    void sdfIsSignedAroundTheEdgeWithinItsRange() {
        // A 20 × 20 ARGB image with an opaque 8 × 8 square covering x and y 6..13.
        int[] square = new int[20 * 20];
        for (int y = 6; y < 14; y++) {
            for (int x = 6; x < 14; x++) {
                square[y * 20 + x] = 0xFF000000;
            }
        }
        byte[] field = CosmicSdfGenerator.generate(square, 20, 20, 4);
        // One pixel on each side of the left edge gives values symmetric about 128: 144 inside and
        // 112 outside.
        assertEquals(144, field[10 * 20 + 6] & 255);
        assertEquals(112, field[10 * 20 + 5] & 255);
        assertTrue((field[10 * 20 + 10] & 255) > 230);
        // Column 2 is four pixels outside the edge and still above zero. The corner is farther out
        // and sits at 0.
        assertEquals(17, field[10 * 20 + 2] & 255);
        assertEquals(0, field[0] & 255);
        // At range 8, the same pixel at distance 4 rises to 72, because it is a smaller share of
        // the range.
        assertEquals(72, CosmicSdfGenerator.generate(square, 20, 20, 8)[10 * 20 + 2] & 255);
    }

    @Test
    void opacityIsClampedAndNanIsTransparent() {
        // Values are clamped to 0..1. NaN and positive infinity both give 0, not 1.
        assertEquals(0.0F, CosmicTextRenderer.premultipliedOpacity(-0.5F));
        assertEquals(1.0F, CosmicTextRenderer.premultipliedOpacity(3.0F));
        assertEquals(0.25F, CosmicTextRenderer.premultipliedOpacity(0.25F));
        assertEquals(0.0F, CosmicTextRenderer.premultipliedOpacity(Float.NaN));
        assertEquals(0.0F, CosmicTextRenderer.premultipliedOpacity(Float.POSITIVE_INFINITY));
    }

    @Test
    void fieldCacheSharesItsPackAndForgetsOnClear() throws Exception {
        Path root = temporary.resolve("cache");
        Path directory = root.resolve("sdf");
        byte[] payload = field(2, 2, 8 | 32);
        CosmicFieldCache writer = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF_MASK, directory);
        writer.write("a", 0, 16.0F, 2.0F, 4, "font", payload);
        // Entries reach disk only on flush, and that writes pack file 0001.
        writer.flush();
        assertTrue(Files.exists(directory.resolve("fields-0001.pack")));
        // A second cache instance on the same directory reads the first one's pack.
        CosmicFieldCache reader = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF_MASK, directory);
        assertArrayEquals(payload, reader.read("a", 0, 16.0F, 2.0F, 4, "font"));
        // A different font string misses even though every other argument matches.
        assertNull(reader.read("a", 0, 16.0F, 2.0F, 4, "other font"));

        writer.write("b", 0, 16.0F, 2.0F, 4, "font", payload);
        // Clearing the disk also drops the writer's unflushed "b", so the flush below persists
        // nothing.
        CosmicFieldCache.clearDisk(root);
        assertNull(writer.read("b", 0, 16.0F, 2.0F, 4, "font"));
        writer.flush();
        assertNull(new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF_MASK, directory).read("b", 0, 16.0F, 2.0F, 4, "font"));
        writer.write("f", 0, 16.0F, 2.0F, 4, "font", field(1, 4, 8 | 32));
        writer.flush();
        // "f" now sits in a new pack where "a" was before the clear.
        assertNull(reader.read("a", 0, 16.0F, 2.0F, 4, "font"));

        // Three bytes are shorter than the 36-byte header, so "c" is rejected.
        writer.write("c", 0, 16.0F, 2.0F, 4, "font", new byte[]{1, 2, 3});
        writer.write("d", 0, 16.0F, 2.0F, 4, "font", field(2, 3, 8 | 32));
        byte[] wrongSize = Arrays.copyOf(payload, payload.length + 1);
        // One byte more than header plus width × height, so "e" is rejected.
        writer.write("e", 0, 16.0F, 2.0F, 4, "font", wrongSize);
        assertNull(writer.read("c", 0, 16.0F, 2.0F, 4, "font"));
        assertNotNull(writer.read("d", 0, 16.0F, 2.0F, 4, "font"));
        assertNull(writer.read("e", 0, 16.0F, 2.0F, 4, "font"));
        // The same SDF-mask payload written to an MSDF-mode cache cannot be read back.
        CosmicFieldCache msdf = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.MSDF, root.resolve("msdf"));
        msdf.write("a", 0, 16.0F, 2.0F, 4, "font", payload);
        assertNull(msdf.read("a", 0, 16.0F, 2.0F, 4, "font"));
        writer.flush();
        writer.close();
    }

    @Test
    void templatesCompileForChangingNumbersAndRejectDigitsBesideLetters() {
        CosmicAdaptiveTextTemplateCache cache = new CosmicAdaptiveTextTemplateCache();
        // Times are in nanoseconds, so 1 ms is 1,000,000.
        long millisecond = 1_000_000L;
        // Seven draws, 80 ms apart, with a changing number do not yet produce a plan.
        for (int draw = 0; draw < 7; draw++) {
            assertNull(cache.observe("FPS " + (60 + draw), -1, 0, 9.0F, 2.0F, true, draw * 80 * millisecond));
        }
        // The eighth observation, at 560 ms, returns a plan whose second segment is the number
        // "67", marked true.
        CosmicAdaptiveTextTemplateCache.Plan plan = cache.observe("FPS 67", -1, 0, 9.0F, 2.0F, true, 560 * millisecond);
        assertNotNull(plan);
        assertEquals(new CosmicAdaptiveTextTemplateCache.Segment("67", true), plan.segments().get(1));
        assertEquals(1, cache.stats().compiledEntries);

        // Digits touching letters, as in "abc1", are rejected and counted.
        assertNull(cache.observe("abc1 x", -1, 0, 9.0F, 2.0F, true, 0L));
        assertEquals(1L, cache.stats().rejected);
        // With the sixth argument false, the hot template gives no plan.
        assertNull(cache.observe("FPS 68", -1, 0, 9.0F, 2.0F, false, 600 * millisecond));
    }

    /**
     * Nine 4-byte header fields (36 bytes) are followed by width × height sample bytes.
     */
    private static byte[] field(int width, int height, int flags) {
        ByteBuffer out = ByteBuffer.allocate(36 + width * height).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x434F534D).putInt(width).putInt(height).putInt(0).putInt(0)
                .putFloat(5.0F).putFloat(7.0F).putFloat(2.0F).putInt(flags);
        for (int i = 0; i < width * height; i++) {
            out.put((byte) (i * 40));
        }
        return out.array();
    }
}
