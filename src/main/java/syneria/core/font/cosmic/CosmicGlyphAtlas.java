/*
 * Packs distance-field rasters into one 2048-square GL_ALPHA texture and returns Glyph boxes in
 * the field's font units. glyph may run on any thread: on a miss it calls the field supplier,
 * packs the raster in shelves and queues its pixels. The render thread must then call
 * flushUploads, which makes the texture if needed, before a queued glyph appears. When a glyph
 * does not fit, everything is cleared, generation rises and the glyph is packed again, so callers
 * compare generations to spot stale Glyphs.
 */
package syneria.core.font.cosmic;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * One alpha texture of glyph distance fields, packed in shelves. Glyphs are added from any thread;
 * their fields wait in a queue until the render thread uploads them. A full atlas starts over,
 * which makes the glyphs handed out before it stale: its generation counts those restarts.
 */
final class CosmicGlyphAtlas implements AutoCloseable {
    static final int SIZE = 2048;

    /** The kinds of distance field kept on disk, each in its own folder. */
    enum CacheMode {
        SDF_MASK("sdf-mask"),
        SDF_OUTLINE("sdf-outline"),
        MSDF("msdf");

        final String directory;

        CacheMode(String directory) {
            this.directory = directory;
        }
    }

    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    private final Queue<Upload> uploads = new ArrayDeque<>();
    private int texture;
    private int shelfX;
    private int shelfY;
    private int shelfHeight;
    private long hits;
    private long misses;
    /**
     * Set by pack when a glyph no longer fits; glyph reacts by clearing, and clear resets it.
     */
    private boolean full;
    private int generation;

    static Path defaultDiskCacheDirectory(CacheMode mode) {
        Minecraft minecraft = Minecraft.func_71410_x();
        File gameDir = minecraft == null || minecraft.field_71412_D == null ? new File(".") : minecraft.field_71412_D;
        // E.g. MSDF resolves to <game dir>/syneria/cache/cosmic/msdf, with the working directory
        // standing in when there is no game dir.
        return gameDir.toPath().resolve("syneria").resolve("cache").resolve("cosmic").resolve(mode.directory);
    }

    /** Deletes everything below root, and root itself. */
    static void clearDiskCacheRoot(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order puts every child before its parent, so folders are already empty
            // when they are deleted; walk errors and failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /**
     * The glyph for a key, packing its field on first use. A field is an SDF raster (36-byte
     * header, one byte per pixel); null when the field is missing or the atlas is full.
     */
    synchronized Glyph glyph(int key, IntFunction<byte[]> field) {
        Glyph cached = glyphs.get(key);
        // containsKey lets a cached null, from a missing or malformed field, count as a hit
        // without calling the supplier again.
        if (cached != null || glyphs.containsKey(key)) {
            hits++;
            return cached;
        }
        misses++;
        byte[] data = field.apply(key);
        Glyph glyph = pack(data);
        // The retry runs on an empty atlas; glyphs handed out earlier and any uploads still queued
        // are dropped.
        if (full) {
            clear();
            generation++;
            glyph = pack(data);
        }
        glyphs.put(key, glyph);
        return glyph;
    }

    synchronized int size() {
        return glyphs.size();
    }

    synchronized int generation() {
        return generation;
    }

    synchronized long hits() {
        return hits;
    }

    synchronized long misses() {
        return misses;
    }

    private Glyph pack(byte[] field) {
        if (field == null || field.length < 36) {
            return null;
        }
        // Header fields are little-endian: int width at 4, int height at 8, float advance at 20
        // and float scale at 28; the pixels follow from byte 36, one byte each.
        ByteBuffer header = ByteBuffer.wrap(field).order(ByteOrder.LITTLE_ENDIAN);
        int width = header.getInt(4);
        int height = header.getInt(8);
        float scale = header.getFloat(28);
        float advance = header.getFloat(20);
        // The length check rejects a truncated or padded raster; e.g. 10×12 needs exactly 156
        // bytes.
        if (field.length != 36 + width * height || width > SIZE || height > SIZE) {
            return null;
        }
        // Each cell leaves one pixel free to its right and below its shelf, so a new shelf starts
        // at shelfY + shelfHeight + 1.
        if (shelfX + width + 1 > SIZE) {
            shelfX = 0;
            shelfY += shelfHeight + 1;
            shelfHeight = 0;
        }
        if (shelfY + height > SIZE) {
            full = true;
            return null;
        }
        int x = shelfX;
        int y = shelfY;
        shelfX += width + 1;
        shelfHeight = Math.max(shelfHeight, height);
        // An empty raster gets no upload but still gets a Glyph with its advance, and it still
        // takes one gap pixel.
        if (width > 0 && height > 0) {
            uploads.add(new Upload(x, y, width, height, field));
        }
        // Pixel values divided by scale give the box in field font units, e.g. width 40 at scale 4
        // is 10; texture coordinates are fractions of the 2048 side.
        return new Glyph(header.getInt(12) / scale, header.getInt(16) / scale, width / scale, height / scale,
                x / (float) SIZE, y / (float) SIZE, (x + width) / (float) SIZE, (y + height) / (float) SIZE, advance);
    }

    /** The GL texture, made on first use; render thread only. */
    synchronized int texture() {
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // Allocates the full 2048×2048 one-byte store once; flushUploads writes glyphs into it
            // later.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA, SIZE, SIZE, 0, GL11.GL_ALPHA,
                    GL11.GL_UNSIGNED_BYTE, BufferUtils.createByteBuffer(SIZE * SIZE));
        }
        return texture;
    }

    /** Copies the queued fields into the texture; render thread only. */
    synchronized void flushUploads() {
        if (uploads.isEmpty()) {
            return;
        }
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture());
        // Rows are width bytes with no padding, so the unpack alignment must be 1; the finally
        // block restores 4, GL's default, along with the previous binding.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        try {
            for (Upload upload = uploads.poll(); upload != null; upload = uploads.poll()) {
                ByteBuffer pixels = BufferUtils.createByteBuffer(upload.width * upload.height);
                pixels.put(upload.field, 36, upload.width * upload.height).flip();
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, upload.x, upload.y, upload.width, upload.height,
                        GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, pixels);
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /** Drops every glyph; the texture is kept and overwritten by later glyphs. */
    synchronized void clear() {
        glyphs.clear();
        uploads.clear();
        shelfX = 0;
        shelfY = 0;
        shelfHeight = 0;
        full = false;
    }

    @Override
    public synchronized void close() {
        clear();
        // The name is zeroed first, so a later texture() call makes a fresh texture; deletion runs
        // at once when func_152345_ab() is true or there is no Minecraft instance, and otherwise
        // is passed to func_152344_a.
        if (texture != 0) {
            int name = texture;
            texture = 0;
            Minecraft minecraft = Minecraft.func_71410_x();
            if (minecraft == null || minecraft.func_152345_ab()) {
                GL11.glDeleteTextures(name);
            } else {
                minecraft.func_152344_a(() -> GL11.glDeleteTextures(name));
            }
        }
    }

    private record Upload(int x, int y, int width, int height, byte[] field) {
    }

    /**
     * A packed glyph: its box relative to the pen at the line top, its advance (in units of the
     * field's font size) and its texture coordinates.
     */
    static final class Glyph {
        final float x;
        final float y;
        final float width;
        final float height;
        final float u1;
        final float v1;
        final float u2;
        final float v2;
        final float advance;

        Glyph(float x, float y, float width, float height, float u1, float v1, float u2, float v2, float advance) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.u1 = u1;
            this.v1 = v1;
            this.u2 = u2;
            this.v2 = v2;
            this.advance = advance;
        }

        /** The same glyph drawn at factor times its field's size. */
        Glyph scaled(float factor) {
            return new Glyph(x * factor, y * factor, width * factor, height * factor, u1, v1, u2, v2, advance * factor);
        }
    }
}
