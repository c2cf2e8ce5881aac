/*
 * Turns font files given as bytes into numbered engines kept in a shared concurrent map, and
 * renders text or single code points with java.awt into little-endian byte rasters. A caller
 * creates an engine, renders with it, then destroys it; any render after destroy, or with the
 * handle 0, throws IllegalStateException, since handles start at 1. Each render draws the text on
 * an antialiased image, crops the image to its nonzero-alpha box, and writes the header followed
 * by RGBA bytes, one-byte coverage or distance-field bytes from CosmicSdfGenerator. The page and
 * batch calls join single-glyph rasters behind an int count. Several arguments, such as fontIndex,
 * flags and most createEngine settings, are never read here.
 */
package syneria.core.font.cosmic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native cosmic-text engine (a JNI library that cannot be built here): the same
 * calls, done in pure Java with java.awt. An engine holds the fonts it was given; text is laid out
 * code point by code point with the first font that can display it. Every raster starts with the
 * 36-byte little-endian header (magic, width, height, offsetX, offsetY, advance, baseline,
 * rasterScale, flags) and is cropped to its ink: offsets are in pixels from the line origin (pen
 * start, line top), advance and baseline (line top to baseline) in font units of fontSize.
 * Outline SDF and MSDF fields are distance fields of the laid-out coverage, the MSDF repeating one
 * field in its three channels.
 */
final class CosmicNative {
    private static final int MAGIC = 0x434F534D;
    private static final int ONE_BYTE = 0x20;
    private static final int THREE_BYTES = 0x40;
    private static final int SDF = 0x08;
    private static final int MSDF = 0x10;
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    private static final Map<Long, List<Font>> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    private CosmicNative() {
    }

    static int abiVersion() {
        return 17;
    }

    /** Returns 0 when none of the fonts loads. */
    static long createEngine(byte[][] fontData, String[] fontNames, String defaultFamily, String[] fallbackFamilies,
                             String serifFamily, String sansFamily, String monospaceFamily, String emojiFamily,
                             boolean systemFonts, int weight, float fontSize, String locale) {
        List<Font> fonts = new ArrayList<>();
        for (byte[] data : fontData) {
            try {
                fonts.add(Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)));
            } catch (Exception ignored) {
                // A font the engine cannot parse is left out, as the native engine does.
            }
        }
        if (fonts.isEmpty()) {
            return 0L;
        }
        long handle = HANDLES.incrementAndGet();
        ENGINES.put(handle, fonts);
        return handle;
    }

    static void destroyEngine(long engine) {
        ENGINES.remove(engine);
    }

    static String primaryFamily(long engine) {
        return fonts(engine).get(0).getFamily();
    }

    static byte[] renderSized(long engine, String text, int fontIndex, int argb, float fontSize, float rasterScale) {
        Line line = layout(engine, text, fontSize, rasterScale, 0);
        int[] box = line.ink(0);
        ByteBuffer out = header(box, line, fontSize, rasterScale, 0, box[2] * box[3] * 4);
        for (int y = 0; y < box[3]; y++) {
            for (int x = 0; x < box[2]; x++) {
                out.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb)
                        .put((byte) line.alpha(box[0] + x, box[1] + y));
            }
        }
        return out.array();
    }

    /** A glyph's coverage mask; null when no engine font covers the code point. */
    static byte[] renderGlyphSized(long engine, int codePoint, int fontIndex, int flags, float fontSize,
                                   float rasterScale) {
        if (!covered(engine, codePoint)) {
            return null;
        }
        Line line = layout(engine, new String(Character.toChars(codePoint)), fontSize, rasterScale, 0);
        int[] box = line.ink(0);
        ByteBuffer out = header(box, line, fontSize, rasterScale, ONE_BYTE, box[2] * box[3]);
        for (int y = 0; y < box[3]; y++) {
            for (int x = 0; x < box[2]; x++) {
                out.put((byte) line.alpha(box[0] + x, box[1] + y));
            }
        }
        return out.array();
    }

    /** A count, then (index into codePoints, length, glyph) for each covered code point. */
    static byte[] renderGlyphPage(long engine, int[] codePoints, int fontIndex, int flags, float fontSize,
                                  float rasterScale) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int count = 0;
        for (int index = 0; index < codePoints.length; index++) {
            byte[] glyph = renderGlyphSized(engine, codePoints[index], fontIndex, flags, fontSize, rasterScale);
            if (glyph != null) {
                entries.writeBytes(ints(index, glyph.length));
                entries.writeBytes(glyph);
                count++;
            }
        }
        return join(count, entries);
    }

    /** A count, then (length, glyph) for every code point in order; an uncovered one has length 0. */
    static byte[] renderGlyphBatch(long engine, int[] codePoints, int fontIndex, int flags, float fontSize,
                                   float rasterScale) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (int codePoint : codePoints) {
            byte[] glyph = renderGlyphSized(engine, codePoint, fontIndex, flags, fontSize, rasterScale);
            entries.writeBytes(ints(glyph == null ? 0 : glyph.length));
            if (glyph != null) {
                entries.writeBytes(glyph);
            }
        }
        return join(codePoints.length, entries);
    }

    static byte[] renderOutlineSdfSized(long engine, String text, int argb, float fontSize, float rasterScale,
                                        int range) {
        return field(engine, text, fontSize, rasterScale, range, 1, SDF | ONE_BYTE);
    }

    static byte[] renderMsdfSized(long engine, String text, int argb, float fontSize, float rasterScale, int range) {
        return field(engine, text, fontSize, rasterScale, range, 3, MSDF | THREE_BYTES);
    }

    private static byte[] field(long engine, String text, float fontSize, float rasterScale, int range,
                                int channels, int flags) {
        Line line = layout(engine, text, fontSize, rasterScale, range);
        int[] box = line.ink(range);
        int[] coverage = new int[box[2] * box[3]];
        for (int y = 0; y < box[3]; y++) {
            for (int x = 0; x < box[2]; x++) {
                coverage[y * box[2] + x] = line.alpha(box[0] + x, box[1] + y) << 24;
            }
        }
        byte[] distances = CosmicSdfGenerator.generate(coverage, box[2], box[3], range);
        ByteBuffer out = header(box, line, fontSize, rasterScale, flags, distances.length * channels);
        for (byte distance : distances) {
            for (int channel = 0; channel < channels; channel++) {
                out.put(distance);
            }
        }
        return out.array();
    }

    private static List<Font> fonts(long engine) {
        List<Font> fonts = ENGINES.get(engine);
        if (fonts == null) {
            throw new IllegalStateException("cosmic-text engine " + engine + " is not alive");
        }
        return fonts;
    }

    private static boolean covered(long engine, int codePoint) {
        if (Character.isISOControl(codePoint)) {
            return false;
        }
        for (Font font : fonts(engine)) {
            if (font.canDisplay(codePoint)) {
                return true;
            }
        }
        return false;
    }

    /** Lays the text out on one line, drawn white on a transparent image with a margin around it. */
    private static Line layout(long engine, String text, float fontSize, float rasterScale, int margin) {
        List<Font> fonts = fonts(engine);
        float pixels = fontSize * rasterScale;
        Font primary = fonts.get(0).deriveFont(pixels);
        LineMetrics metrics = primary.getLineMetrics("Ag", CONTEXT);
        List<GlyphVector> runs = new ArrayList<>();
        List<Float> pens = new ArrayList<>();
        float pen = 0.0F;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            Font font = fonts.get(0);
            for (Font candidate : fonts) {
                if (candidate.canDisplay(codePoint)) {
                    font = candidate;
                    break;
                }
            }
            GlyphVector run = font.deriveFont(pixels).createGlyphVector(CONTEXT, new String(Character.toChars(codePoint)));
            runs.add(run);
            pens.add(pen);
            pen += (float) run.getGlyphPosition(run.getNumGlyphs()).getX();
        }
        int pad = margin + 2;
        int width = (int) Math.ceil(pen) + pad * 2 + (int) pixels;
        int height = (int) Math.ceil(metrics.getAscent() + metrics.getDescent()) + pad * 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        for (int run = 0; run < runs.size(); run++) {
            graphics.drawGlyphVector(runs.get(run), pad + pens.get(run), pad + metrics.getAscent());
        }
        graphics.dispose();
        return new Line(image, pad, pen / rasterScale, metrics.getAscent() / rasterScale);
    }

    private static ByteBuffer header(int[] box, Line line, float fontSize, float rasterScale, int flags, int payload) {
        ByteBuffer out = ByteBuffer.allocate(36 + payload).order(ByteOrder.LITTLE_ENDIAN);
        return out.putInt(MAGIC).putInt(box[2]).putInt(box[3]).putInt(box[0] - line.pad).putInt(box[1] - line.pad)
                .putFloat(line.advance).putFloat(line.baseline).putFloat(rasterScale).putInt(flags);
    }

    private static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            out.putInt(value);
        }
        return out.array();
    }

    private static byte[] join(int count, ByteArrayOutputStream entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ints(count));
        out.writeBytes(entries.toByteArray());
        return out.toByteArray();
    }

    private record Line(BufferedImage image, int pad, float advance, float baseline) {
        int alpha(int x, int y) {
            return image.getRGB(x, y) >>> 24;
        }

        /** The ink's box (x, y, width, height) grown by spread on each side; empty when no ink. */
        int[] ink(int spread) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if (alpha(x, y) != 0) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maxX < 0) {
                return new int[]{pad, pad, 0, 0};
            }
            int left = Math.max(0, minX - spread);
            int top = Math.max(0, minY - spread);
            return new int[]{left, top, Math.min(image.getWidth(), maxX + 1 + spread) - left,
                    Math.min(image.getHeight(), maxY + 1 + spread) - top};
        }
    }
}
