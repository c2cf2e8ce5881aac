/*
 * Builds a texture for a color glyph on first request, using an IntFunction source, and draws the
 * glyph as a textured quad. The methods covers, advance and draw all go through resolve. resolve
 * checks the LRU map first, then the set of known non-color code points, then asks the source and
 * uploads the glyph's pixels. At most 256 textures stay live, and evicting an entry deletes its
 * texture. draw temporarily switches unit 0's environment to take RGB from the texture, then
 * restores the mono environment, which matches CompatBlendScope's baseline. close deletes every
 * texture and clears both lookups.
 */
package syneria.core.font.compat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import syneria.core.font.cosmic.CosmicColorGlyphs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

/**
 * On-demand color glyph planes for compatibility-coverage pages.
 *
 * <p>Each color glyph owns a small OpenGL texture through a bounded LRU cache;
 * code points without a color glyph are remembered so they are not looked up again.</p>
 */
final class CompatColorCache {
    /**
     * When a put raises the size to 257, the least recently accessed entry is removed and its
     * texture is deleted.
     */
    private static final int MAX_GLYPHS = 256;

    /**
     * Metrics copied from the source glyph together with its texture. Width, height and offsets
     * are in texture pixels and are divided by scale when drawn; baseline is used unscaled.
     */
    static final class Entry {
        final int width;
        final int height;
        final float offsetX;
        final float offsetY;
        final float advance;
        final float baseline;
        final float scale;
        final DynamicTexture texture;

        Entry(int width, int height, float offsetX, float offsetY,
              float advance, float baseline, float scale, DynamicTexture texture) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.advance = advance;
            this.baseline = baseline;
            this.scale = scale;
            this.texture = texture;
        }
    }

    /**
     * The access-order flag (true) makes every get move an entry to the end of the map, so the
     * eldest entry is the least recently used one. delete runs while the glyphs lock is held.
     */
    private final LinkedHashMap<Integer, Entry> glyphs =
            new LinkedHashMap<Integer, Entry>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Entry> eldest) {
                    if (size() > MAX_GLYPHS) {
                        delete(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };
    /**
     * A code point stays here until close, so a negative answer is never retried.
     */
    private final Set<Integer> notColor = new HashSet<>();
    private final IntFunction<CosmicColorGlyphs.Glyph> source;
    private boolean unavailable;

    CompatColorCache(IntFunction<CosmicColorGlyphs.Glyph> source) {
        this.source = source;
    }

    private Entry resolve(int codePoint) {
        if (unavailable) {
            return null;
        }
        // The lock covers only the map access, not the source lookup or the upload, so texture
        // creation runs without holding any lock.
        synchronized (glyphs) {
            Entry cached = glyphs.get(codePoint);
            if (cached != null) {
                return cached;
            }
        }
        synchronized (notColor) {
            if (notColor.contains(codePoint)) {
                return null;
            }
        }
        CosmicColorGlyphs.Glyph glyph = source.apply(codePoint);
        // A null glyph, a glyph that is not a color glyph, and a glyph without pixels are all
        // recorded as non-color.
        if (glyph == null || !glyph.color() || glyph.rgba() == null) {
            synchronized (notColor) {
                notColor.add(codePoint);
            }
            return null;
        }
        DynamicTexture texture = new DynamicTexture(glyph.width(), glyph.height());
        int[] data = texture.func_110565_c();
        // If the texture's int array is missing or shorter than the glyph's pixels, the new
        // texture is discarded and the code point is marked non-color.
        if (data == null || data.length < glyph.rgba().length) {
            texture.func_147631_c();
            synchronized (notColor) {
                notColor.add(codePoint);
            }
            return null;
        }
        // Texels beyond the glyph's pixel count keep the texture's initial contents.
        System.arraycopy(glyph.rgba(), 0, data, 0, glyph.rgba().length);
        texture.func_110564_a();
        // These calls apply to whichever 2D texture is currently bound. Clamping stops edge texels
        // from wrapping in from the opposite side at the quad's borders.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        Entry entry = new Entry(glyph.width(), glyph.height(), glyph.offsetX(), glyph.offsetY(),
                glyph.advance(), glyph.baseline(), glyph.scale(), texture);
        synchronized (glyphs) {
            glyphs.put(codePoint, entry);
        }
        return entry;
    }

    boolean covers(int codePoint) {
        return resolve(codePoint) != null;
    }

    /**
     * -1 means there is no color glyph, so the caller can fall back to another source.
     */
    float advance(int codePoint) {
        Entry entry = resolve(codePoint);
        return entry == null ? -1f : entry.advance;
    }

    boolean draw(int codePoint, float x, float baselineY, int argb) {
        Entry entry = resolve(codePoint);
        if (entry == null) {
            return false;
        }
        // Example: width 64 with scale 4 gives w = 16. offsetX 8 puts x0 at x + 2. With baseline
        // 12 and offsetY -4, y0 = baselineY - 12 - 1.
        float w = entry.width / entry.scale;
        float h = entry.height / entry.scale;
        float x0 = x + entry.offsetX / entry.scale;
        float y0 = baselineY - entry.baseline + entry.offsetY / entry.scale;
        float y1 = y0 + h;
        GlStateManager.func_179144_i(entry.texture.func_110552_b());
        // The color environment takes RGB from the texture rather than the vertex color. Alpha is
        // still texture alpha times the previous stage's alpha.
        applyColorPageEnv();
        try {
            // The vertex order is top-left, bottom-left, top-right, bottom-right. Texture v = 0
            // sits at y0, so the glyph's rows are drawn top-down.
            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
            GL11.glTexCoord2f(0f, 0f); GL11.glVertex3f(x0, y0, 0f);
            GL11.glTexCoord2f(0f, 1f); GL11.glVertex3f(x0, y1, 0f);
            GL11.glTexCoord2f(1f, 0f); GL11.glVertex3f(x0 + w, y0, 0f);
            GL11.glTexCoord2f(1f, 1f); GL11.glVertex3f(x0 + w, y1, 0f);
            GL11.glEnd();
        } finally {
            // The mono environment is restored in finally, so a failure during drawing still
            // leaves unit 0 in its baseline state.
            applyMonoPageEnv();
        }
        return true;
    }

    private static void applyColorPageEnv() {
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_REPLACE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_ALPHA, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_ALPHA, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_ALPHA, GL11.GL_SRC_ALPHA);
    }

    private static void applyMonoPageEnv() {
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_REPLACE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_ALPHA, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_ALPHA, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_ALPHA, GL11.GL_SRC_ALPHA);
    }

    /**
     * Along with its own textures, close also calls CosmicColorGlyphs.close().
     */
    void close() {
        synchronized (glyphs) {
            for (Entry entry : glyphs.values()) {
                delete(entry);
            }
            glyphs.clear();
        }
        synchronized (notColor) {
            notColor.clear();
        }
        CosmicColorGlyphs.close();
    }

    /**
     * When mc exists and func_152345_ab returns false, the texture's func_147631_c is passed to
     * func_152344_a. Otherwise it is called right away on the current thread.
     */
    private static void delete(Entry entry) {
        if (entry == null || entry.texture == null) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && !mc.func_152345_ab()) {
            mc.func_152344_a(entry.texture::func_147631_c);
        } else {
            entry.texture.func_147631_c();
        }
    }
}
