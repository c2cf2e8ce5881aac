/*
 * Holds one page of 256 glyph cells laid out 16 by 16. Cell i starts at ((i % 16) × pitch +
 * gutter, (i / 16) × pitch + gutter) and spans cell × cell pixels. The page pixels are kept only
 * as raw DEFLATE bytes, together with per-glyph ink boxes computed once from the uncompressed
 * pixels in the constructor. decompressPixels rebuilds the side×side array when it is needed. The
 * texture and lastUsed fields are mutable and left to the code that owns the page.
 */
package syneria.core.font.compat;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.util.ResourceLocation;

/**
 * One lazily materialised compatibility page.
 *
 * <p>The monochrome raster is retained in compact DEFLATE form instead of Java's
 * uncompressed one-byte-per-pixel page array.</p>
 */
final class CompatPage {
    final int index;
    final int side;
    final int cell;
    final int pitch;
    final int gutter;
    final int ascentPixels;
    /**
     * rasterScale is pixels per GUI unit, so ascentGui equals ascentPixels / rasterScale; for
     * example, 24 / 3 = 8.
     */
    final float rasterScale;
    final float ascentGui;
    final byte[] compressedPixels;
    final ResourceLocation location;
    CompatPageTexture texture;
    /** Per-glyph ink bounds (minX, minY, maxX, maxY) relative to each cell, padded by one pixel. */
    final int[] inkBounds = new int[256 * 4];
    /**
     * Set to System.nanoTime() at construction; nothing in this class updates it afterwards.
     */
    long lastUsed;

    CompatPage(int index, int side, int cell, int pitch, int gutter, int ascentPixels,
               float rasterScale, byte[] pixels, ResourceLocation location, CompatPageTexture texture) {
        this.index = index;
        this.side = side;
        this.cell = cell;
        this.pitch = pitch;
        this.gutter = gutter;
        this.ascentPixels = ascentPixels;
        this.rasterScale = rasterScale;
        this.ascentGui = ascentPixels / rasterScale;
        // The uncompressed array is used only by the constructor and is not kept in a field.
        this.compressedPixels = deflate(pixels);
        this.location = location;
        this.texture = texture;
        this.lastUsed = System.nanoTime();
        computeInkBounds(pixels);
    }

    byte[] decompressPixels() {
        return inflate(compressedPixels, side * side);
    }

    private void computeInkBounds(byte[] pixels) {
        for (int glyph = 0; glyph < 256; glyph++) {
            // Example: glyph 35 is in column 3, row 2; with pitch 20 and gutter 2, the cell starts
            // at (62, 42).
            int cellX = glyph % 16 * pitch + gutter;
            int cellY = glyph / 16 * pitch + gutter;
            int minX = cell;
            int minY = cell;
            int maxX = 0;
            int maxY = 0;
            for (int y = 0; y < cell; y++) {
                int row = (cellY + y) * side + cellX;
                for (int x = 0; x < cell; x++) {
                    if (pixels[row + x] != 0) {
                        if (x < minX) minX = x;
                        if (y < minY) minY = y;
                        if (x + 1 > maxX) maxX = x + 1;
                        if (y + 1 > maxY) maxY = y + 1;
                    }
                }
            }
            int base = glyph * 4;
            // A cell with no ink gets all zeros. Otherwise the box grows by one pixel on each
            // side, clamped to [0, cell]: with a 16-pixel cell, ink spanning x 0..15 keeps 0 and
            // 16.
            if (maxX > minX && maxY > minY) {
                inkBounds[base]     = Math.max(0, minX - 1);
                inkBounds[base + 1] = Math.max(0, minY - 1);
                inkBounds[base + 2] = Math.min(cell, maxX + 1);
                inkBounds[base + 3] = Math.min(cell, maxY + 1);
            } else {
                inkBounds[base] = 0;
                inkBounds[base + 1] = 0;
                inkBounds[base + 2] = 0;
                inkBounds[base + 3] = 0;
            }
        }
    }

    private static byte[] deflate(byte[] data) {
        // The true flag gives raw DEFLATE with no zlib header, which is why inflate also passes
        // true.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
        try {
            deflater.setInput(data);
            deflater.finish();
            // The buffer starts at half the input size, with a minimum of 256 bytes, and doubles
            // whenever it fills.
            byte[] buffer = new byte[Math.max(256, data.length / 2)];
            int length = 0;
            while (!deflater.finished()) {
                if (length == buffer.length) {
                    byte[] bigger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
                length += deflater.deflate(buffer, length, buffer.length - length);
            }
            byte[] result = new byte[length];
            System.arraycopy(buffer, 0, result, 0, length);
            return result;
        } finally {
            deflater.end();
        }
    }

    private static byte[] inflate(byte[] data, int expected) {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(data);
            byte[] result = new byte[expected];
            int offset = 0;
            while (!inflater.finished() && offset < expected) {
                offset += inflater.inflate(result, offset, expected - offset);
            }
            // An empty array means the data was short or corrupt, so callers must check the
            // length.
            return offset == expected ? result : new byte[0];
        } catch (DataFormatException error) {
            return new byte[0];
        } finally {
            inflater.end();
        }
    }

    /**
     * Only the low byte selects the cell, using the same formula as computeInkBounds.
     */
    int cellX(int codePoint) { return (codePoint & 255) % 16 * pitch + gutter; }
    int cellY(int codePoint) { return (codePoint & 255) / 16 * pitch + gutter; }
}
