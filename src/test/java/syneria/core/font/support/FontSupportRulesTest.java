/*
 * Exercises the font engine scope, the render bypass flag, config name parsing, the batching
 * override stack and the perf counters. Scopes and bypasses are opened and closed by their run
 * calls, so each check runs inside a known nesting. Batching scopes are closed by hand in a
 * deliberate order. The perf property is cleared in a finally block so it does not leak into other
 * tests.
 */
package syneria.core.font.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import syneria.core.config.SyneriaConfig;
import syneria.core.font.support.FontEngineScope.Mode;

class FontSupportRulesTest {
    @Test
    void nestedScopesRestoreMetricsInReverseOrderAlsoOnThrow() {
        // preserveMetrics snapshots ascii[0] and unicode[1], and 6 and 15 are the values the outer
        // scope must put back.
        int[] ascii = {6, 6};
        byte[] unicode = {0, 15};
        FontEngineScope.run(Mode.VANILLA, () -> {
            // Inside a scope the snapshot is taken and true is returned; outside any scope, as
            // checked at the end, it returns false.
            assertTrue(FontEngineScope.preserveMetrics(ascii, 0, unicode, 1));
            ascii[0] = 8;
            unicode[1] = 8;
            // The inner COMPAT scope saves 8 and 8, changes them to 9 and throws. run lets the
            // exception through after closing the scope, so the mode goes back to VANILLA and
            // ascii[0] back to 8.
            assertThrows(IllegalStateException.class, () -> FontEngineScope.run(Mode.COMPAT, () -> {
                assertEquals(Mode.COMPAT, FontEngineScope.current());
                FontEngineScope.preserveMetrics(ascii, 0, unicode, 1);
                ascii[0] = 9;
                unicode[1] = 9;
                throw new IllegalStateException("draw failed");
            }));
            assertEquals(Mode.VANILLA, FontEngineScope.current());
            assertEquals(8, ascii[0]);
            // A second snapshot in the same scope saves 8. Restoring in reverse order puts back 8
            // and then the first snapshot's 6, so the earliest value wins.
            FontEngineScope.preserveMetrics(ascii, 0, unicode, 1);
            ascii[0] = 10;
            unicode[1] = 10;
        });
        assertEquals(6, ascii[0]);
        assertEquals(15, unicode[1]);
        // With no scope open, current() reports INHERIT.
        assertEquals(Mode.INHERIT, FontEngineScope.current());
        assertFalse(FontEngineScope.preserveMetrics(ascii, 0, unicode, 1));
    }

    @Test
    void bypassMarksTheThreadOnlyForItsAction() {
        assertFalse(ScopedFontRenderBypass.isActive());
        ScopedFontRenderBypass.run(() -> {
            // The nested run fails, yet the outer run's mark stays until that run returns, and
            // after it the thread is unmarked again.
            assertThrows(IllegalStateException.class, () -> ScopedFontRenderBypass.run(() -> {
                throw new IllegalStateException("measure failed");
            }));
            assertTrue(ScopedFontRenderBypass.isActive());
        });
        assertFalse(ScopedFontRenderBypass.isActive());
    }

    @Test
    void configNamesMapToModes() {
        // Names are trimmed and case-insensitive, several aliases map to one mode, and unknown or
        // null names fall back to INHERIT rather than failing.
        assertEquals(Mode.VANILLA, FontEngineScope.fromConfig(" Minecraft "));
        assertEquals(Mode.VANILLA, FontEngineScope.fromConfig("bitmap"));
        assertEquals(Mode.COSMIC, FontEngineScope.fromConfig("modern"));
        assertEquals(Mode.COMPAT, FontEngineScope.fromConfig("compatibility"));
        assertEquals(Mode.INHERIT, FontEngineScope.fromConfig("unknown"));
        assertEquals(Mode.INHERIT, FontEngineScope.fromConfig(null));
        // normalize lower-cases the name.
        assertEquals("cosmic", FontEngineScope.normalize("COSMIC"));
    }

    @Test
    void batchingOverridesNestAndASecondCloseIsIgnored() {
        // A settings file that does not exist leaves the defaults: AWT batching off and the legacy
        // path.
        SyneriaConfig.load(new File("target/absent-settings.properties"));
        assertFalse(FontBatchingPolicy.useAwtBatching());
        assertEquals("legacy", FontBatchingPolicy.activePath());
        FontBatchingPolicy.Scope force = FontBatchingPolicy.overrideForBenchmark("force");
        assertEquals("nfr-batch", FontBatchingPolicy.activePath());
        // Overrides stack, and the newest open one decides. Closing off reveals force below it,
        // which turns AWT batching on.
        FontBatchingPolicy.Scope off = FontBatchingPolicy.overrideForBenchmark("off");
        assertFalse(FontBatchingPolicy.useAwtBatching());
        off.close();
        assertTrue(FontBatchingPolicy.useAwtBatching());
        FontBatchingPolicy.Scope later = FontBatchingPolicy.overrideForBenchmark("off");
        // off is already closed, so closing it a second time must not pop the newer later scope,
        // and batching stays off.
        off.close();
        assertFalse(FontBatchingPolicy.useAwtBatching());
        later.close();
        force.close();
        // With every override closed, the config default (off) applies again.
        assertFalse(FontBatchingPolicy.useAwtBatching());
    }

    @Test
    void perfStatsRecordOnlyWhenEnabledAndClampNegatives() throws Exception {
        // The perf property is unset when the class first loads, so recording is off and nothing
        // is counted.
        FontRenderPerfStats.recordSdfDraw(500L);
        assertEquals(0L, FontRenderPerfStats.snapshot().sdfDraws());

        URL classes = FontRenderPerfStats.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("nfr.fontPerfStats", "true");
        // A loader with no parent loads a second, separate copy of the class from the same code
        // location, so its static state is set up again after the property is turned on.
        // Reflection is needed because that copy is a different Class from the one this test
        // imports.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, null)) {
            Class<?> stats = loader.loadClass(FontRenderPerfStats.class.getName());
            // The negative vertex count clamps to 0, and 2,500,000 ns shows up as 2.5 ms. The
            // negative SDF time still counts one draw but adds 0 ns.
            stats.getMethod("recordBatchFlush", int.class, long.class).invoke(null, -5, 2_500_000L);
            stats.getMethod("recordSdfDraw", long.class).invoke(null, -1L);
            Object snapshot = stats.getMethod("snapshot").invoke(null);
            Method method = snapshot.getClass().getMethod("batchVertices");
            assertEquals(0L, method.invoke(snapshot));
            assertEquals(2.5D, snapshot.getClass().getMethod("batchMillis").invoke(snapshot));
            assertEquals(1L, snapshot.getClass().getMethod("sdfDraws").invoke(snapshot));
            assertEquals(0L, snapshot.getClass().getMethod("sdfNanos").invoke(snapshot));
        } finally {
            // Cleared so that later tests and class loads see stats off.
            System.clearProperty("nfr.fontPerfStats");
        }
    }
}
