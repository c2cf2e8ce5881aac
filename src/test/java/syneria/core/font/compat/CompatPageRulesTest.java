/*
 * Tests three parts of the compatibility font path: a CompatPage built from one 16-by-16 grid of
 * glyph cells, CompatPageFormat choosing a texture format, and CompatDiskCache storing page masks
 * on disk. The page test places two ink pixels and checks that the pixels survive compression, the
 * ink bounds and the cell position. The disk cache finishes its writes in the background, so the
 * disk test polls with await before it reads and before it checks that a file was trimmed.
 */
package syneria.core.font.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompatPageRulesTest {
    @TempDir
    Path gameDir;

    @Test
    void pageKeepsItsPixelsCompressedAndPadsInkBounds() {
        int cell = 4;
        int pitch = 6;
        int gutter = 1;
        // 16 cells at a pitch of 6 give a side of 96, so the page holds 9216 one-byte pixels.
        int side = 16 * pitch;
        byte[] pixels = new byte[side * side];
        // Glyph 17 sits at column 1, row 1: its cell starts at 7, 7. Ink at cell x 1..2, y 1.
        pixels[8 * side + 8] = (byte) 200;
        pixels[8 * side + 9] = (byte) 255;
        CompatPage page = new CompatPage(1, side, cell, pitch, gutter, 3, 2.0F, pixels, null, null);

        assertArrayEquals(pixels, page.decompressPixels());
        // The page is almost all zero, so its compressed form must be smaller than the 9216 raw
        // bytes.
        assertTrue(page.compressedPixels.length < pixels.length);
        // inkBounds holds four ints per glyph, so glyph 17 is at indices 68 to 71. Ink at x 1..2
        // and y 1, widened by one pixel with exclusive ends, gives 0..4 and 0..3.
        assertArrayEquals(new int[]{0, 0, 4, 3}, java.util.Arrays.copyOfRange(page.inkBounds, 17 * 4, 18 * 4));
        // Glyph 0 has no ink, and its four bound values stay zero.
        assertArrayEquals(new int[]{0, 0, 0, 0}, java.util.Arrays.copyOfRange(page.inkBounds, 0, 4));
        // 0x111 is glyph 0x11 (17) of page 1, the same column as above, so its cell starts at x 7.
        assertEquals(7, page.cellX(0x111));
        assertEquals(1.5F, page.ascentGui);
    }

    @Test
    void formatFollowsSettingAndOpenGl33() {
        // With no setting and OpenGL 3.3, the swizzled R8 format is chosen. The next line shows
        // that the setting is trimmed and matched without regard to case.
        assertEquals(CompatPageFormat.R8_SWIZZLE, CompatPageFormat.select(null, true));
        assertEquals(CompatPageFormat.ALPHA, CompatPageFormat.select(" Alpha ", true));
        // Without OpenGL 3.3, a request for swizzle falls back to ALPHA.
        assertEquals(CompatPageFormat.ALPHA, CompatPageFormat.select("swizzle", false));
        assertEquals(CompatPageFormat.R8_SWIZZLE, CompatPageFormat.select("r8", true));
        assertEquals(CompatPageFormat.ALPHA, CompatPageFormat.select("unknown", false));
    }

    @Test
    void diskCacheWritesReadsRejectsAndTrims() throws Exception {
        int side = 32;
        byte[] mask = noise(side, 1);
        CompatDiskCache cache = new CompatDiskCache(gameDir.toFile(), "abc", side, 0L);
        cache.write(1, mask);
        // A 10-byte mask does not match 32 × 32 = 1024 bytes, so page 2 is never readable.
        cache.write(2, new byte[10]);
        // Writes complete in the background, so the test waits until page 1 can be read.
        await(() -> cache.read(1) != null);
        assertArrayEquals(mask, cache.read(1));
        assertNull(cache.read(2));
        cache.close();
        // A cache opened with the same key but side 16 does not return the 32-sided page.
        assertNull(new CompatDiskCache(gameDir.toFile(), "abc", 16, 0L).read(1));

        File first = new File(cache.directory(), "page_01_v3.png");
        // The sleep makes the next page file newer than page 1's file.
        Thread.sleep(20L);
        // A budget of one and a half page files leaves room for only one page, so writing page 3
        // must remove page 1's file.
        CompatDiskCache budget = new CompatDiskCache(gameDir.toFile(), "abc", side, first.length() * 3 / 2);
        budget.write(3, noise(side, 3));
        await(() -> !first.exists());
        // noise with the same seed returns the same bytes, so a fresh call can serve as the
        // expected mask.
        assertArrayEquals(noise(side, 3), budget.read(3));
        budget.close();
    }

    /**
     * Uses a seeded Random, so the same side and seed always give identical bytes.
     */
    private static byte[] noise(int side, long seed) {
        byte[] mask = new byte[side * side];
        new Random(seed).nextBytes(mask);
        return mask;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), then asserts once more so that a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10L);
        }
        assertTrue(condition.getAsBoolean());
    }
}
