/*
 * Process-wide counters for batch flushes, glyph draws and SDF draws, each with a count and
 * accumulated nanoseconds, plus vertices for flushes. Recording is gated by the nfr.fontPerfStats
 * system property, which is read once at class load. When it is off, the record methods return at
 * once and snapshots stay at zero. LongAdder lets several threads add without contention. snapshot
 * sums each counter separately, so the seven values are not one atomic cut.
 */
package syneria.core.font.support;

import java.util.concurrent.atomic.LongAdder;

public final class FontRenderPerfStats {
    /**
     * Read only once, so setting the property after this class loads has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("nfr.fontPerfStats");

    private static final LongAdder BATCH_FLUSHES = new LongAdder();
    private static final LongAdder BATCH_VERTICES = new LongAdder();
    private static final LongAdder BATCH_NANOS = new LongAdder();
    private static final LongAdder GLYPH_DRAWS = new LongAdder();
    private static final LongAdder GLYPH_NANOS = new LongAdder();
    private static final LongAdder SDF_DRAWS = new LongAdder();
    private static final LongAdder SDF_NANOS = new LongAdder();

    private FontRenderPerfStats() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static void recordBatchFlush(int vertices, long nanos) {
        if (!ENABLED) {
            return;
        }
        BATCH_FLUSHES.increment();
        // Negative inputs are clamped to 0 and add nothing to the totals.
        BATCH_VERTICES.add(Math.max(0, vertices));
        BATCH_NANOS.add(Math.max(0L, nanos));
    }

    public static void recordGlyphDraw(long nanos) {
        if (!ENABLED) {
            return;
        }
        GLYPH_DRAWS.increment();
        GLYPH_NANOS.add(Math.max(0L, nanos));
    }

    public static void recordSdfDraw(long nanos) {
        if (!ENABLED) {
            return;
        }
        SDF_DRAWS.increment();
        SDF_NANOS.add(Math.max(0L, nanos));
    }

    public static Snapshot snapshot() {
        return new Snapshot(
                BATCH_FLUSHES.sum(),
                BATCH_VERTICES.sum(),
                BATCH_NANOS.sum(),
                GLYPH_DRAWS.sum(),
                GLYPH_NANOS.sum(),
                SDF_DRAWS.sum(),
                SDF_NANOS.sum());
    }

    /**
     * Clears the counters whether or not recording is enabled.
     */
    public static void reset() {
        BATCH_FLUSHES.reset();
        BATCH_VERTICES.reset();
        BATCH_NANOS.reset();
        GLYPH_DRAWS.reset();
        GLYPH_NANOS.reset();
        SDF_DRAWS.reset();
        SDF_NANOS.reset();
    }

    public record Snapshot(long batchFlushes,
                           long batchVertices,
                           long batchNanos,
                           long glyphDraws,
                           long glyphNanos,
                           long sdfDraws,
                           long sdfNanos) {
        public double batchMillis() {
            // Converts to fractional milliseconds, e.g. 2_500_000 ns gives 2.5.
            return batchNanos / 1_000_000.0;
        }

        public double glyphMillis() {
            return glyphNanos / 1_000_000.0;
        }

        public double sdfMillis() {
            return sdfNanos / 1_000_000.0;
        }
    }
}
