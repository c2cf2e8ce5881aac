/*
 * Decides whether glyph batching is used, from a mode string that a per-thread benchmark override
 * can replace over the config value. "off" and "force" decide at once; any other mode falls
 * through to detecting the streaming drawer. Detection runs reflectively and its result is cached
 * in a volatile field for the rest of the process. overrideForBenchmark returns a Scope that must
 * be closed on the same thread to put the earlier override back. activePath turns the decision
 * into a short label.
 */
package syneria.core.font.support;

import syneria.core.config.SyneriaConfig;

/**
 * NFR 字形批处理器的开启策略。
 *
 * auto: 仅在 Actinium 的 BufferBuilderStreamingDrawer 真正被启用（isEnabled() == true 且所需类都已加载）
 * 时才开启 NFR 批处理，否则继续走 vanilla 路径。
 * force: 无条件开启。
 * off: 无条件关闭。
 */
public final class FontBatchingPolicy {
    private static final String ACTINIUM_STREAMING_DRAWER =
            "com.dhj.actinium.render.BufferBuilderStreamingDrawer";
    private static final String ANGELICA_STREAMING_DRAWER =
            "com.gtnewhorizons.angelica.glsm.streaming.TessellatorStreamingDrawer";

    /**
     * Null means not yet probed; after the first probe the result is kept for good, and threads
     * racing on the first call merely repeat the probe.
     */
    private static volatile Boolean actiniumStreamingAvailable;

    private static final ThreadLocal<String> BENCHMARK_OVERRIDE = new ThreadLocal<>();

    private FontBatchingPolicy() {
    }

    public static boolean useAwtBatching() {
        String mode = selectedMode();
        if ("off".equals(mode)) {
            return false;
        }
        if ("force".equals(mode)) {
            return true;
        }
        return actiniumStreamingAvailable();
    }

    public static boolean actiniumStreamingAvailable() {
        Boolean cached = actiniumStreamingAvailable;
        if (cached != null) {
            return cached;
        }
        boolean detected;
        try {
            ClassLoader loader = FontBatchingPolicy.class.getClassLoader();
            // Both classes are loaded without initialization, and any failure counts as
            // unavailable; only the first class is then checked for being enabled, while the
            // second merely has to exist.
            Class<?> drawer = Class.forName(ACTINIUM_STREAMING_DRAWER, false, loader);
            Class.forName(ANGELICA_STREAMING_DRAWER, false, loader);
            detected = isDrawerEnabled(drawer);
        } catch (Throwable ignored) {
            detected = false;
        }
        actiniumStreamingAvailable = detected;
        return detected;
    }

    private static boolean isDrawerEnabled(Class<?> drawer) {
        try {
            // isEnabled is invoked statically; a missing method counts as enabled, while a
            // non-TRUE result or any other failure counts as disabled.
            Object enabled = drawer.getMethod("isEnabled").invoke(null);
            return Boolean.TRUE.equals(enabled);
        } catch (NoSuchMethodException ignored) {
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String activePath() {
        if (!useAwtBatching()) {
            return "legacy";
        }
        // In auto mode this check is already true here, but under force it can be false, which
        // gives "nfr-batch".
        return actiniumStreamingAvailable() ? "nfr-batch+actinium-stream" : "nfr-batch";
    }

    public static Scope overrideForBenchmark(String mode) {
        // Any unknown value, including null, becomes "auto".
        String normalized = ("off".equals(mode) || "force".equals(mode) || "auto".equals(mode))
                ? mode : "auto";
        // The earlier value is kept so nested scopes restore in last-in, first-out order.
        String previous = BENCHMARK_OVERRIDE.get();
        BENCHMARK_OVERRIDE.set(normalized);
        return new Scope(previous);
    }

    private static String selectedMode() {
        String override = BENCHMARK_OVERRIDE.get();
        return override != null ? override : SyneriaConfig.glyphBatchingMode();
    }

    public static final class Scope implements AutoCloseable {
        private final String previous;
        private boolean closed;

        private Scope(String previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice does nothing, so a late second close cannot overwrite an override
            // installed by a newer scope; a null previous value clears the thread's entry.
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                BENCHMARK_OVERRIDE.remove();
            } else {
                BENCHMARK_OVERRIDE.set(previous);
            }
        }
    }
}
