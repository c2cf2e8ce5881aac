/*
 * Exercises NfrBenchmarkPanel against a running client, reading panel state by reflection and
 * finishing runs by pumping frames until the running flag clears. It covers a quick run that saves
 * benchmark-last.tsv plus a numbered copy under syneria/benchmarks, and reloading that file. It
 * also covers parsing hand-written files and the phase progress of each benchmark on a separate
 * renderer. The last test checks the status message of a failed run. The tests share one game
 * folder, so result files and copies build up across them.
 */
package syneria.client.gui.component.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.IResourceManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.ClientSupport;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

class NfrBenchmarkPanelTest {
    @TempDir
    static Path gameDir;
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        // Without desktop support, opening the results folder logs its path.
        System.setProperty("java.awt.headless", "true");
        minecraft = ClientSupport.start(gameDir);
    }

    private static Object field(NfrBenchmarkPanel panel, String name) throws Exception {
        Field field = NfrBenchmarkPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * Stops after 30000 frames, so a run that never ends fails on the next status assertion
     * instead of hanging the test.
     */
    private static void await(NfrBenchmarkPanel panel) throws Exception {
        for (int frame = 0; frame < 30000 && (boolean) field(panel, "running"); frame++) {
            Main.frame();
        }
    }

    private static Path results() {
        return gameDir.resolve("syneria/benchmarks");
    }

    @Test
    void quickRunCompletesSavesAndReloadsItsBars() throws Exception {
        NfrBenchmarkPanel panel = new NfrBenchmarkPanel();
        panel.startQuick();
        panel.start();
        await(panel);
        assertEquals("Complete", field(panel, "status"));
        List<?> bars = (List<?>) field(panel, "bars");
        // A quick run yields 14 bars, matching the 14 measurement lines in the saved file.
        assertEquals(14, bars.size());
        List<String> saved = Files.readAllLines(results().resolve("benchmark-last.tsv"));
        // The header lines start with "#" and record the iteration count and the mode.
        assertTrue(saved.contains("# iterations=100") && saved.contains("# mode=quick"));
        List<String> measurements = saved.stream().filter(line -> !line.startsWith("#")).toList();
        assertEquals(14, measurements.size());
        // Each measurement's value is the text after its last tab, and it must be positive.
        assertTrue(measurements.stream().allMatch(line -> Double.parseDouble(line.substring(line.lastIndexOf('\t') + 1)) > 0.0),
                measurements.toString());
        // Every completed run also leaves one copy named benchmark followed by digits and .tsv.
        assertEquals(1, copies());

        NfrBenchmarkPanel reloaded = new NfrBenchmarkPanel();
        // The field is cleared first, so the "100" read back can only come from the file's
        // iterations header.
        reloaded.setIterationsText("");
        reloaded.readLastResult();
        assertEquals("100", reloaded.iterationsText());
        assertEquals(bars.size(), ((List<?>) field(reloaded, "bars")).size());

        // Typing 50 does not change what this run saves: the header still reads iterations=100,
        // and a second numbered copy appears.
        panel.setIterationsText("50");
        panel.start();
        await(panel);
        assertTrue(Files.readAllLines(results().resolve("benchmark-last.tsv")).contains("# iterations=100"));
        assertEquals(2, copies());

        // Under headless AWT, opening the folder adds its absolute path to the log.
        panel.openResultsFolder();
        assertTrue(((List<?>) field(panel, "logs")).contains("Result folder: " + results().toAbsolutePath()));
    }

    private static long copies() throws Exception {
        try (Stream<Path> files = Files.list(results())) {
            return files.filter(file -> file.getFileName().toString().matches("benchmark-\\d+\\.tsv")).count();
        }
    }

    @Test
    void savedResultsAreReadByTheirLastTab() throws Exception {
        Files.createDirectories(results());
        // The label is everything before the last tab, so "label\twith tab" stays whole. The NaN
        // line and the line with an empty label are skipped, leaving one bar.
        Files.writeString(results().resolve("benchmark-last.tsv"),
                "# iterations=300\nlabel\twith tab\t1.5\nbroken\tNaN\n\t2.0\n");
        NfrBenchmarkPanel panel = new NfrBenchmarkPanel();
        panel.readLastResult();
        assertEquals("300", panel.iterationsText());
        assertEquals("Loaded last result", field(panel, "status"));
        assertEquals("[label\twith tab 1.5]", ((List<?>) field(panel, "bars")).stream()
                .map(bar -> label(bar)).toList().toString());

        // A file with only a header and no measurements gives the failure status.
        Files.writeString(results().resolve("benchmark-last.tsv"), "# iterations=300\n");
        panel.readLastResult();
        assertEquals("Could not read saved result", field(panel, "status"));
    }

    /**
     * Joins a bar's private label and millis with a space; a reflection error becomes an assertion
     * failure.
     */
    private static String label(Object bar) {
        try {
            Field label = bar.getClass().getDeclaredField("label");
            Field millis = bar.getClass().getDeclaredField("millis");
            label.setAccessible(true);
            millis.setAccessible(true);
            return label.get(bar) + " " + millis.get(bar);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    @Test
    void eachBenchmarkReachesTheTotalOfItsPhasesOnItsOwnCaches() throws Exception {
        CosmicTextRenderer game = FontManager.INSTANCE.getCosmicTextRenderer();
        CosmicTextRenderer.CacheManagementState before = game.cacheManagementState();
        // The benchmark renderer keeps its own caches; the game renderer's entry counts are taken
        // before and after to show they did not change.
        CosmicTextRenderer benchmark = game.createBenchmarkRenderer();
        Map<String, int[]> phases = new HashMap<>();
        List<String> results = new ArrayList<>();
        CosmicTextRenderer.BenchmarkListener listener = new CosmicTextRenderer.BenchmarkListener() {
            @Override public void progress(String phase, int completed, int total) {
                // Keeps, for each phase, the report with the highest completed count, so the map
                // ends with each phase's furthest progress.
                phases.merge(phase, new int[]{completed, total}, (old, next) -> next[0] > old[0] ? next : old);
            }

            @Override public void log(String message) {
            }

            @Override public void result(String label, double millis) {
                results.add(label);
            }
        };
        assertTrue(benchmark.benchmarkSdfRaster(3, listener).sdfMillis() > 0.0);
        assertTrue(benchmark.benchmarkCharacterCache(3, listener).characterMillis() > 0.0);
        assertTrue(benchmark.benchmarkGlyphAtlas(3, listener).atlasHitMillis() > 0.0);
        assertTrue(benchmark.benchmarkAsyncRendering(3, 2, listener).asynchronousMillis() > 0.0);
        benchmark.close();
        // Across the four benchmarks, 14 distinct phases must report, and each must reach its
        // total.
        assertEquals(14, phases.size(), phases.keySet().toString());
        phases.forEach((phase, progress) -> assertEquals(progress[1], progress[0], phase));
        // Only the async benchmark reports a result through the listener, labelled with its worker
        // count of 2.
        assertEquals(List.of("Async 2 workers"), results);

        CosmicTextRenderer.CacheManagementState after = game.cacheManagementState();
        assertEquals(before.glyphEntries, after.glyphEntries);
        assertEquals(before.characterEntries, after.characterEntries);
        assertEquals(before.renderEntries, after.renderEntries);
    }

    @Test
    void aFailingBenchmarkEndsTheRunWithItsMessage() throws Exception {
        // Copies the bundled font to a file so that font.family can name it by absolute path.
        Path font = gameDir.resolve("font.otf");
        try (InputStream bundled = getClass().getResourceAsStream("/assets/syneria/fonts/noto_sans_sc-regular.otf")) {
            Files.copy(bundled, font);
        }
        Path settings = gameDir.resolve("config/syneria.properties");
        Files.writeString(settings, "font.family=" + font.toAbsolutePath());
        SyneriaConfig.load(settings.toFile());
        // FontManager is reloaded with a resource manager that fails every lookup while
        // font.family names the copied file. The settings are then emptied, and the quick run
        // started afterwards must end with the null-engine message.
        IResourceManager empty = location -> {
            throw new java.io.FileNotFoundException(location.toString());
        };
        FontManager.INSTANCE.func_110549_a(empty);
        Files.writeString(settings, "");
        SyneriaConfig.load(settings.toFile());

        NfrBenchmarkPanel panel = new NfrBenchmarkPanel();
        panel.startQuick();
        await(panel);
        assertEquals("Benchmark failed: cosmic-text returned a null engine", field(panel, "status"));
        // Reloads FontManager with the game's own resource manager so later tests get a working
        // engine again.
        FontManager.INSTANCE.func_110549_a(minecraft.func_110442_L());
    }
}
