/*
 * Resolves each code point to the first provider that can display it, caches the result, and
 * rasterizes glyphs into ARGB page images packed in shelves. getGlyphInfo only measures; getGlyph
 * also bakes and returns a BakedGlyph that points at its page's ResourceLocation. Baking only
 * marks the page dirty. flushAtlas later creates the DynamicTexture, registers it and copies the
 * image in, so a glyph shows only after a flush that follows its bake. Every method holds the
 * set's lock, so baking and uploading never see a half-written page.
 */
package syneria.core.font.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syneria.core.font.awt.providers.AwtTtfGlyphProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/**
 * AWT providers searched in order, with the glyphs they draw stitched into 256-pixel atlas pages
 * bound through the game's texture manager. Glyphs are baked on any thread; pages reach the GPU in
 * flushAtlas, on the render thread.
 */
public final class FontSet implements AutoCloseable {
    private static final int PAGE_SIDE = 256;
    /**
     * Shared counter that gives each set its own page names, so pages of different sets never
     * share a ResourceLocation.
     */
    private static int nextSet;

    private final List<AwtTtfGlyphProvider> providers;
    private final String name = "fallback/" + nextSet++;
    /**
     * Both maps also store null for code points no provider displays, and the containsKey checks
     * keep those from being searched again.
     */
    private final Map<Integer, GlyphInfo> infos = new HashMap<>();
    private final Map<Integer, BakedGlyph> glyphs = new HashMap<>();
    private final List<Page> pages = new ArrayList<>();

    public FontSet(List<AwtTtfGlyphProvider> providers) {
        this.providers = providers;
    }

    private AwtTtfGlyphProvider provider(int codePoint) {
        for (AwtTtfGlyphProvider provider : providers) {
            if (provider.canDisplay(codePoint)) {
                return provider;
            }
        }
        return null;
    }

    /** Null when no provider displays the code point. */
    public synchronized GlyphInfo getGlyphInfo(int codePoint) {
        if (!infos.containsKey(codePoint)) {
            AwtTtfGlyphProvider provider = provider(codePoint);
            infos.put(codePoint, provider == null ? null : provider.getGlyph(codePoint));
        }
        return infos.get(codePoint);
    }

    public synchronized BakedGlyph getGlyph(int codePoint) {
        if (!glyphs.containsKey(codePoint)) {
            AwtTtfGlyphProvider provider = provider(codePoint);
            glyphs.put(codePoint, provider == null ? null : bake(provider, codePoint));
        }
        return glyphs.get(codePoint);
    }

    /** Draws the glyph white at its baseline in a cell with two spare pixels at each side and one above, and stitches it in. */
    private BakedGlyph bake(AwtTtfGlyphProvider provider, int codePoint) {
        LineMetrics metrics = provider.awtFont().getLineMetrics("Ag", provider.fontRenderContext());
        float oversample = provider.oversample();
        float advancePixels = provider.getGlyph(codePoint).getAdvance() * oversample;
        // Cell size in raster pixels is the advance plus two pixels each side, and the line height
        // plus two; both are capped at one page. E.g. advance 6 at oversample 2 is 12 pixels, so
        // the width is 16.
        int width = Math.min(PAGE_SIDE, (int) Math.ceil(advancePixels) + 4);
        int height = Math.min(PAGE_SIDE, (int) Math.ceil(metrics.getAscent() + metrics.getDescent()) + 2);
        // Only the newest page is tried; when the cell does not fit there, a new page starts and
        // space left on older pages stays unused.
        Page page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        if (page == null || !page.fits(width, height)) {
            page = new Page(new ResourceLocation("syneria", name + "/page_" + pages.size()));
            pages.add(page);
        }
        int[] place = page.place(width, height);
        Graphics2D graphics = page.image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, provider.textAntialiasHint());
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, provider.fractionalMetrics()
                ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        graphics.setClip(place[0], place[1], width, height);
        graphics.setFont(provider.awtFont());
        graphics.setColor(Color.WHITE);
        // The baseline sits at the cell top plus one pixel plus the ascent, matching y0 =
        // -1/oversample in the returned glyph, so the ascent begins at the line top.
        graphics.drawString(new String(Character.toChars(codePoint)), place[0] + 2, place[1] + 1 + metrics.getAscent());
        graphics.dispose();
        page.dirty = true;
        // Offsets divide pixels by the oversample to get glyph units; texture coordinates divide
        // by the page side, e.g. a cell at x 128 of width 16 spans u 0.5 to 0.5625.
        return new BakedGlyph(page.location, oversample, -2.0F / oversample, -1.0F / oversample,
                (width - 2.0F) / oversample, (height - 1.0F) / oversample,
                place[0] / (float) PAGE_SIDE, place[1] / (float) PAGE_SIDE,
                (place[0] + width) / (float) PAGE_SIDE, (place[1] + height) / (float) PAGE_SIDE);
    }

    /** Uploads the pages changed since the last flush; render thread only. */
    public synchronized void flushAtlas() {
        for (Page page : pages) {
            if (!page.dirty) {
                continue;
            }
            if (page.texture == null) {
                page.texture = new DynamicTexture(PAGE_SIDE, PAGE_SIDE);
                Minecraft.func_71410_x().func_110434_K().func_110579_a(page.location, page.texture);
            }
            // The whole page is copied each time, not just the new cells, into the texture's int
            // array with a row stride of one page side.
            page.image.getRGB(0, 0, PAGE_SIDE, PAGE_SIDE, page.texture.func_110565_c(), 0, PAGE_SIDE);
            page.texture.func_110564_a();
            page.dirty = false;
        }
    }

    @Override
    public synchronized void close() {
        for (Page page : pages) {
            if (page.texture != null) {
                page.texture.func_147631_c();
            }
        }
        pages.clear();
        glyphs.clear();
        infos.clear();
        for (AwtTtfGlyphProvider provider : providers) {
            provider.close();
        }
    }

    private static final class Page {
        final ResourceLocation location;
        final BufferedImage image = new BufferedImage(PAGE_SIDE, PAGE_SIDE, BufferedImage.TYPE_INT_ARGB);
        DynamicTexture texture;
        boolean dirty;
        int shelfX;
        int shelfY;
        int shelfHeight;

        Page(ResourceLocation location) {
            this.location = location;
        }

        /**
         * Must agree with place: a cell that fits on the current shelf has only the page bottom
         * checked, otherwise it is tested on a new shelf below the tallest cell, e.g. shelfX 240,
         * width 20, shelfY 0, shelfHeight 30 needs 30 + height ≤ 256.
         */
        boolean fits(int width, int height) {
            return shelfX + width <= PAGE_SIDE ? shelfY + height <= PAGE_SIDE
                    : shelfY + shelfHeight + height <= PAGE_SIDE;
        }

        /**
         * Relies on fits having returned true; it wraps to a new shelf the same way fits assumed
         * and returns the cell's top-left corner.
         */
        int[] place(int width, int height) {
            if (shelfX + width > PAGE_SIDE) {
                shelfX = 0;
                shelfY += shelfHeight;
                shelfHeight = 0;
            }
            int[] place = {shelfX, shelfY};
            shelfX += width;
            shelfHeight = Math.max(shelfHeight, height);
            return place;
        }
    }
}
