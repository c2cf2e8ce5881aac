/*
 * Times several native text rasterization paths against one engine built from a single font, and
 * prints the total and average time, raster size, average payload and a checksum for each. main
 * reads its settings from system properties, loads the font from a file path or the bundled
 * resource, creates the engine, runs each path in turn and destroys the engine in a finally block.
 * Every timed run first makes up to eight untimed warmup calls. The Legacy SDF path renders RGBA
 * natively and then builds the distance field in Java with CosmicSdfGenerator, so its time covers
 * both steps.
 */
package syneria.core.font.cosmic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class CosmicOutlineBenchmark {
    /**
     * Expected little-endian int at offset 0 of an encoded RGBA raster; legacySdf throws when the
     * buffer carries any other value there.
     */
    private static final int RASTER_MAGIC = 0x434F534D;
    private static final String DEFAULT_TEXT = "状态 12345 中 文 / XYZ αβγ";

    private CosmicOutlineBenchmark() {
    }

    public static void main(String[] args) throws Exception {
        // ensureLoaded has to succeed before any CosmicNative call, so an unsupported runtime
        // stops here with the reported message.
        final CosmicRuntimeSupport.Compatibility compatibility = CosmicRuntimeSupport.ensureLoaded();
        if (!compatibility.isSupported()) {
            throw new IllegalStateException(compatibility.getMessage());
        }

        // Each setting can be overridden as a system property, e.g. -DcosmicOutlineIterations=200;
        // the float properties throw NumberFormatException on non-numeric text.
        final int iterations = Integer.getInteger("cosmicOutlineIterations", 100);
        final float fontSize = Float.parseFloat(System.getProperty("cosmicOutlineFontSize", "16"));
        final float rasterScale = Float.parseFloat(System.getProperty("cosmicOutlineScale", "4"));
        final int distanceRange = Integer.getInteger("cosmicOutlineRange", 4);
        final String text = System.getProperty("cosmicOutlineText", DEFAULT_TEXT);
        // A blank or absent path falls back to the font bundled on the classpath.
        final String fontPath = System.getProperty("cosmicOutlineFont", "").trim();
        final byte[] font = fontPath.isEmpty()
                ? readResource("/assets/syneria/fonts/noto_sans_sc-regular.otf")
                : Files.readAllBytes(Path.of(fontPath));
        // The engine is a native handle where 0 means failure; it is released only through
        // destroyEngine, which the finally block calls even if a run throws.
        final long engine = CosmicNative.createEngine(
                new byte[][]{font},
                new String[]{"benchmark-font"},
                "",
                new String[0],
                "",
                "",
                "",
                "",
                false,
                0,
                fontSize,
                Locale.getDefault().toLanguageTag());
        if (engine == 0L) {
            throw new IllegalStateException("cosmic-text returned a null engine");
        }
        try {
            System.out.println("Native outline benchmark: family=" + CosmicNative.primaryFamily(engine)
                    + ", text=" + text + ", iterations=" + iterations + ", fontSize=" + fontSize
                    + ", scale=" + rasterScale + ", range=" + distanceRange);
            // Uses the same render arguments as runLegacySdf, so this line shows the native cost
            // alone while Legacy SDF adds the Java conversion on top of it.
            run(engine, text, iterations, fontSize, rasterScale, distanceRange, "RGBA",
                    (e, value) -> CosmicNative.renderSized(e, value, -1, 0x00000000, fontSize, rasterScale));
            runLegacySdf(engine, text, iterations, fontSize, rasterScale, distanceRange);
            run(engine, text, iterations, fontSize, rasterScale, distanceRange, "SDF",
                    (e, value) -> CosmicNative.renderOutlineSdfSized(
                            e, value, 0x00000000, fontSize, rasterScale, distanceRange));
            run(engine, text, iterations, fontSize, rasterScale, distanceRange, "MSDF",
                    (e, value) -> CosmicNative.renderMsdfSized(
                            e, value, 0x00000000, fontSize, rasterScale, distanceRange));
        } finally {
            CosmicNative.destroyEngine(engine);
        }
    }

    private static void runLegacySdf(long engine, String text, int iterations, float fontSize,
                                     float rasterScale, int distanceRange) {
        // Warmup is iterations clamped to 1..8: 100 gives 8, 3 gives 3, 0 gives 1, so last is
        // always set before the report even when the timed loop never runs.
        final int warmup = Math.min(8, Math.max(1, iterations));
        LegacyRaster last = null;
        for (int i = 0; i < warmup; i++) {
            last = legacySdf(CosmicNative.renderSized(engine, text, -1, 0x00000000, fontSize,
                    rasterScale), distanceRange);
        }
        final long started = System.nanoTime();
        long bytes = 0L;
        long checksum = 0L;
        for (int i = 0; i < iterations; i++) {
            last = legacySdf(CosmicNative.renderSized(engine, text, -1, 0x00000000, fontSize,
                    rasterScale), distanceRange);
            bytes += last.sdf.length;
            // Folds each frame's checksum in order with factor 31, so identical frames in a
            // different order give a different total; long overflow simply wraps.
            checksum = checksum * 31L + checksum(last.sdf);
        }
        final long elapsed = System.nanoTime() - started;
        System.out.printf(Locale.ROOT,
                "Legacy SDF: total=%.3f ms, average=%.3f ms, raster=%dx%d, payload=%d, checksum=%016x%n",
                elapsed / 1_000_000.0D,
                elapsed / 1_000_000.0D / Math.max(1, iterations),
                last.width, last.height, bytes / Math.max(1, iterations), checksum);
    }

    /**
     * Reads width at offset 4, height at offset 8 and pixels from offset 36 as little-endian ints;
     * null or a buffer shorter than 36 bytes gives an empty 0x0 raster instead of an exception.
     */
    private static LegacyRaster legacySdf(byte[] encoded, int distanceRange) {
        if (encoded == null || encoded.length < 36) {
            return new LegacyRaster(0, 0, new byte[0]);
        }
        final ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        if (data.getInt(0) != RASTER_MAGIC) {
            throw new IllegalStateException("invalid RGBA raster");
        }
        final int width = data.getInt(4);
        final int height = data.getInt(8);
        // Negative dimensions clamp the pixel count to 0.
        final int[] pixels = new int[Math.max(0, width * height)];
        data.position(36);
        // Stops at whichever runs out first, so a truncated buffer leaves the remaining pixels at
        // 0.
        for (int i = 0; i < pixels.length && data.remaining() >= 4; i++) {
            // Keeps only the high byte of each int, which in little-endian order is the fourth
            // byte of each pixel, and zeroes the other three.
            pixels[i] = data.getInt() & 0xFF000000;
        }
        return new LegacyRaster(width, height,
                CosmicSdfGenerator.generate(pixels, width, height, distanceRange));
    }

    private static void run(long engine, String text, int iterations, float fontSize, float scale,
                            int range, String label, RasterCall call) {
        final int warmup = Math.min(8, Math.max(1, iterations));
        byte[] last = null;
        for (int i = 0; i < warmup; i++) {
            last = call.render(engine, text);
        }
        final long started = System.nanoTime();
        long bytes = 0L;
        long checksum = 0L;
        for (int i = 0; i < iterations; i++) {
            last = call.render(engine, text);
            // A null frame counts as 0 bytes and, through checksum, as 0.
            bytes += last == null ? 0 : last.length;
            checksum = checksum * 31L + checksum(last);
        }
        final long elapsed = System.nanoTime() - started;
        // Only the final frame's size is reported; RasterInfo reads offsets 4 and 8 without
        // checking the magic value, for every label alike.
        final RasterInfo info = RasterInfo.read(last);
        System.out.printf(Locale.ROOT,
                "%s: total=%.3f ms, average=%.3f ms, raster=%dx%d, payload=%d, checksum=%016x%n",
                label, elapsed / 1_000_000.0D, elapsed / 1_000_000.0D / Math.max(1, iterations),
                info.width, info.height, bytes / Math.max(1, iterations), checksum);
    }

    /**
     * Polynomial hash with base 131 over unsigned bytes, e.g. {1, 2} gives 1 * 131 + 2 = 133; null
     * returns 0.
     */
    private static long checksum(byte[] bytes) {
        long value = 0L;
        if (bytes != null) {
            for (byte item : bytes) {
                value = value * 131L + (item & 0xFF);
            }
        }
        return value;
    }

    /**
     * Copies the classpath resource in 8 KB blocks until read returns -1; the stream is closed by
     * try-with-resources, and a missing resource throws.
     */
    private static byte[] readResource(String path) throws Exception {
        try (InputStream input = CosmicOutlineBenchmark.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("missing test font " + path);
            }
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] block = new byte[8192];
            int read;
            while ((read = input.read(block)) >= 0) {
                output.write(block, 0, read);
            }
            return output.toByteArray();
        }
    }

    @FunctionalInterface
    private interface RasterCall {
        byte[] render(long engine, String text);
    }

    /**
     * Width and height taken from a raster header, or 0x0 when the buffer is too short.
     */
    private record RasterInfo(int width, int height) {
        static RasterInfo read(byte[] bytes) {
            if (bytes == null || bytes.length < 36) {
                return new RasterInfo(0, 0);
            }
            final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            return new RasterInfo(data.getInt(4), data.getInt(8));
        }
    }

    private record LegacyRaster(int width, int height, byte[] sdf) {
    }
}
