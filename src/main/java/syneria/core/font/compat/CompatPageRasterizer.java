/*
 * Rasterizes one unicode page of 256 code points into a side-by-side byte coverage mask laid out
 * as a 16×16 grid of cells, using the cell, pitch, gutter and ascent sizes taken from the engine.
 * The AWT path draws each covered code point in white into an ARGB image and keeps its alpha. The
 * Cosmic path copies ready glyph masks from the engine's Cosmic page and records each glyph's
 * advance and colour flag back into the engine. Both paths return null when nothing was placed on
 * the page.
 */
package syneria.core.font.compat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Map;

import syneria.core.font.awt.providers.AwtTtfGlyphProvider;
import syneria.core.font.cosmic.CosmicColorGlyphs;

final class CompatPageRasterizer {
    private CompatPageRasterizer() {
    }

    static byte[] raster(CompatFontEngine engine, int pageIndex) {
        // При Cosmic-провайдере маска берётся из его глифов, иначе страница
        // растрируется через AWT. Оба пути возвращают alpha/coverage-маску.
        return engine.cosmicProvider()
                ? rasterCosmic(engine, pageIndex)
                : rasterAwt(engine, pageIndex);
    }

    private static byte[] rasterAwt(CompatFontEngine engine, int pageIndex) {
        // Растрирует одну unicode-страницу (256 кодовых точек) через AWT.
        int cell = engine.cellPixels();
        int pitch = engine.pitchPixels();
        int side = engine.pageSidePixels();
        int ascent = engine.ascentPixels();
        // Each page spans 256 code points, so for example page 3 starts at 768 and covers
        // 768..1023.
        int base = pageIndex << 8;
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        boolean any = false;
        try {
            graphics.setColor(Color.WHITE);
            // Антиалиасинг фигур выключен; сглаживание текста задаёт провайдер.
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            for (int offset = 0; offset < 256; offset++) {
                int codePoint = base + offset;
                if (!engine.isCovered(codePoint)) {
                    continue;
                }
                // Each code point can use its own provider, which is why the hints and font below
                // are set anew for every glyph.
                AwtTtfGlyphProvider provider = engine.providerAt(codePoint);
                if (provider == null) {
                    continue;
                }
                // Offset 37 falls in column 5, row 2; with pitch 20 and gutter 2 the cell starts
                // at x 102, y 42.
                int cellX = (offset % 16) * pitch + engine.gutterPixels();
                int cellY = (offset / 16) * pitch + engine.gutterPixels();
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        provider.textAntialiasHint());
                graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                        provider.fractionalMetrics()
                                ? RenderingHints.VALUE_FRACTIONALMETRICS_ON
                                : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                graphics.setFont(provider.awtFont());
                // The clip keeps overhanging glyph parts out of neighbouring cells, and restoring
                // it keeps later cells from inheriting this cell's clip.
                Shape oldClip = graphics.getClip();
                graphics.setClip(cellX, cellY, cell, cell);
                // The y argument is the baseline, one ascent below the cell top; Character.toChars
                // yields a surrogate pair for code points above U+FFFF.
                graphics.drawString(new String(Character.toChars(codePoint)), cellX, cellY + ascent);
                graphics.setClip(oldClip);
                any = true;
            }
        } finally {
            graphics.dispose();
        }
        // No covered code point with a provider means nothing was drawn, so the image is dropped
        // and null returned.
        if (!any) {
            return null;
        }
        byte[] mask = new byte[side * side];
        for (int y = 0; y < side; y++) {
            int row = y * side;
            for (int x = 0; x < side; x++) {
                // Because the colour is white, the alpha byte alone carries the glyph coverage.
                mask[row + x] = (byte) (image.getRGB(x, y) >>> 24);
            }
        }
        return mask;
    }

    private static byte[] rasterCosmic(CompatFontEngine engine, int pageIndex) {
        int cell = engine.cellPixels();
        int pitch = engine.pitchPixels();
        int side = engine.pageSidePixels();
        int ascent = engine.ascentPixels();
        int gutter = engine.gutterPixels();
        int base = pageIndex << 8;
        byte[] mask = new byte[side * side];
        boolean any = false;
        Map<Integer, CosmicColorGlyphs.Glyph> glyphs = engine.cosmicPage(pageIndex);
        for (int offset = 0; offset < 256; offset++) {
            int codePoint = base + offset;
            CosmicColorGlyphs.Glyph glyph = glyphs.get(codePoint);
            if (glyph == null) {
                continue;
            }
            // Advance и признак цвета записываются для каждого глифа,
            // в том числе для цветных, которые в маску не попадают.
            engine.recordCosmicAdvance(codePoint, glyph.advance());
            engine.recordCosmicColor(codePoint, glyph.color());
            // A page holding only colour glyphs still returns a mask, but one with zeros in their
            // cells.
            if (glyph.color() || glyph.mask() == null
                    || glyph.width() <= 0 || glyph.height() <= 0) {
                any |= glyph.color();
                continue;
            }

            int cellX = (offset % 16) * pitch + gutter;
            int cellY = (offset / 16) * pitch + gutter;
            // Baseline глифа масштабируется и выравнивается по общему ascent страницы.
            int left = cellX + Math.round(glyph.offsetX());
            // With ascent 14, baseline 10, scale 1.2 and offsetY 0, the glyph top lands 2 pixels
            // below the cell top.
            int top = cellY + ascent
                    - Math.round(glyph.baseline() * glyph.scale())
                    + Math.round(glyph.offsetY());
            byte[] source = glyph.mask();
            for (int y = 0; y < glyph.height(); y++) {
                int targetY = top + y;
                // Rows and columns falling outside the cell are dropped rather than written into a
                // neighbour's cell.
                if (targetY < cellY || targetY >= cellY + cell) {
                    continue;
                }
                int sourceRow = y * glyph.width();
                int targetRow = targetY * side;
                for (int x = 0; x < glyph.width(); x++) {
                    int targetX = left + x;
                    if (targetX < cellX || targetX >= cellX + cell) {
                        continue;
                    }
                    // Source bytes overwrite the target instead of blending with it.
                    mask[targetRow + targetX] = source[sourceRow + x];
                }
            }
            any = true;
        }
        return any ? mask : null;
    }
}
