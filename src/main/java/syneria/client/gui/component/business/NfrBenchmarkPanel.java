/*
 * Benchmarks the Cosmic text renderer across SDF preparation, character cache, glyph atlas and
 * async rendering paths, draws each timing as a bar, and saves or reloads results as tab-separated
 * files in a syneria/benchmarks folder under the directory from field_71412_D. start queues
 * runIsolated on a single daemon executor thread, which builds a separate benchmark renderer and
 * walks run through fifteen progress steps. The atlas phase instead runs in a FutureTask handed to
 * func_152344_a and is awaited. Progress, timings and log lines return through a listener and the
 * publish methods, which mostly write the volatile fields inside tasks passed to runOnClient or
 * func_152344_a, while draw only reads those fields each frame. The running flag stops a second
 * start or a load from overlapping a run in progress.
 */
package syneria.client.gui.component.business;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import syneria.SyneRia;
import syneria.api.arc3d.Arc3DApi;
import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;

public final class NfrBenchmarkPanel extends Widget<NfrBenchmarkPanel> implements ILayoutWidget {

    /**
     * Progress is counted in these fifteen whole steps; progressValue, completedSteps and the main
     * bar all scale against it, and the step numbers used in run and listener must stay inside it.
     */
    private static final int TOTAL_STEPS = 15;
    /**
     * Used when the typed iterations text does not parse, and as the starting text.
     */
    private static final int DEFAULT_ITERATIONS = 200;
    private static final int QUICK_ITERATIONS = 100;
    /**
     * parseIterations clamps typed counts into MIN_ITERATIONS..MAX_ITERATIONS; quick runs bypass
     * this and use QUICK_ITERATIONS.
     */
    private static final int MIN_ITERATIONS = 100;
    private static final int MAX_ITERATIONS = 2000;
    /**
     * One daemon worker thread, so queued benchmarks run one after another off the caller's thread
     * and do not keep the JVM alive on exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NFR-GuiBenchmark");
        t.setDaemon(true);
        return t;
    });

    /**
     * Set by start and cleared only by the completion or failure tasks; while true, start and
     * readLastResult return at once.
     */
    private volatile boolean running;
    private volatile String status = "Ready";
    /**
     * These fields are written from the executor thread and from queued client tasks and read by
     * draw; lists are replaced whole by unmodifiable copies rather than changed in place.
     */
    private volatile List<Bar> bars = Collections.emptyList();
    private volatile String best = "-";
    private volatile int completedSteps;
    private volatile String progressLabel = "Ready";
    /**
     * Fractional progress from 0 to TOTAL_STEPS; completedSteps is its floor and is shown as the
     * step counter.
     */
    private volatile double progressValue;
    /**
     * Fraction from 0 to 1 of the current phase, parsed from the completed/total suffix of the
     * listener label.
     */
    private volatile double subProgressValue;
    private volatile String subProgressLabel = "Ready";
    private volatile List<String> logs = Collections.emptyList();
    /**
     * Raw text from the input, parsed only at start, so it may hold anything; setIterationsText
     * turns null into an empty string.
     */
    private volatile String iterationsText = Integer.toString(DEFAULT_ITERATIONS);
    /**
     * Captured at start so saveResult records the mode and count actually used, even if the text
     * changes during the run.
     */
    private volatile int activeIterations = DEFAULT_ITERATIONS;
    private volatile boolean activeQuick;

    /**
     * Also used by draw as the drawn height, which bounds how many log lines fit.
     */
    public int preferredHeight() { return 640; }
    @Override public boolean layoutWidgets() { return true; }

    public void start() {
        start(false);
    }

    public void startQuick() {
        start(true);
    }

    public String iterationsText() {
        return this.iterationsText;
    }

    public void setIterationsText(String value) {
        this.iterationsText = value == null ? "" : value;
    }

    /**
     * Loads benchmark-last.tsv back into the chart: lines starting with # are skipped except "#
     * iterations=", which refills the text field, and every other line splits at its last tab, so
     * "Atlas hit\t0.123456" gives label Atlas hit and 0.123456 ms. Lines with no tab, a tab at
     * index 0, or a non-finite value are skipped; an unparsable number aborts the whole load and
     * leaves the current bars untouched.
     */
    public void readLastResult() {
        if (running) return;
        final Path file = resultsDirectory().resolve("benchmark-last.tsv");
        if (!Files.isRegularFile(file)) {
            appendLog("No saved benchmark result found");
            status = "No saved result";
            return;
        }
        try {
            final List<Bar> loaded = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("# iterations=")) {
                    // Applied as soon as it is read, so the field keeps this value even if a later
                    // line makes the load fail.
                    iterationsText = line.substring("# iterations=".length()).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    final int separator = line.lastIndexOf('\t');
                    if (separator <= 0) continue;
                    final double millis = Double.parseDouble(line.substring(separator + 1));
                    if (Double.isFinite(millis)) loaded.add(new Bar(line.substring(0, separator), millis));
                }
            }
            // Thrown so an empty file takes the same error path as a malformed one.
            if (loaded.isEmpty()) throw new IOException("saved result has no measurements");
            bars = Collections.unmodifiableList(loaded);
            best = fastestLabel(loaded);
            // Marks every step done so loaded bars read as a finished result.
            completedSteps = TOTAL_STEPS;
            progressValue = TOTAL_STEPS;
            subProgressValue = 1.0;
            progressLabel = "Loaded last result";
            subProgressLabel = "Saved result";
            status = "Loaded last result";
            appendLog("Loaded " + loaded.size() + " measurements from " + file.getFileName());
        } catch (Throwable throwable) {
            status = "Could not read saved result";
            appendLog("ERROR reading result: " + throwable.getMessage());
        }
    }

    /**
     * Creates the folder first so opening does not fail on a missing directory; without desktop
     * support the path is only logged.
     */
    public void openResultsFolder() {
        final Path directory = resultsDirectory();
        try {
            Files.createDirectories(directory);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(directory.toFile());
            } else {
                appendLog("Result folder: " + directory.toAbsolutePath());
            }
        } catch (Throwable throwable) {
            appendLog("ERROR opening result folder: " + throwable.getMessage());
            SyneRia.LOGGER.warn("Unable to open benchmark result directory", throwable);
        }
    }

    private static Path resultsDirectory() {
        return Minecraft.func_71410_x().field_71412_D.toPath().resolve("syneria").resolve("benchmarks");
    }

    /**
     * Does nothing while a run is active. If the Cosmic renderer is missing or not ready, it only
     * reports that and clears the bars, leaving running false; otherwise it resets all progress
     * and results and queues the run.
     */
    private void start(boolean quick) {
        if (running) return;
        CosmicTextRenderer cosmic = FontManager.INSTANCE.getCosmicTextRenderer();
        if (cosmic == null || !cosmic.isReady()) {
            status = "Cosmic backend is unavailable";
            bars = Collections.emptyList();
            best = "-";
        } else {
            // Quick runs ignore the typed count; for full runs, text "50" becomes 100 and "5000"
            // becomes 2000 through parseIterations.
            final int iterations = quick ? QUICK_ITERATIONS : parseIterations(iterationsText);
            activeIterations = iterations;
            activeQuick = quick;
            // Set before queueing so a second click before the worker starts is rejected.
            running = true;
            status = (quick ? "Quick test: " : "Full test: ") + iterations + " samples per combination...";
            bars = Collections.emptyList();
            best = "-";
            completedSteps = 0;
            progressValue = 0.0;
            subProgressValue = 0.0;
            subProgressLabel = quick ? "Quick test" : "Full test";
            // Cleared before the queued message so the log shows only this run.
            logs = Collections.emptyList();
            progressLabel = "Preparing benchmark...";
            appendLog("Benchmark queued (" + iterations + " samples); creating isolated backend");
            EXECUTOR.execute(() -> runIsolated(cosmic, iterations));
        }
    }

    /**
     * Out-of-range numbers are clamped, e.g. 50 gives 100; text that does not parse, such as "" or
     * "abc", gives DEFAULT_ITERATIONS.
     */
    private static int parseIterations(String value) {
        try { return Math.max(MIN_ITERATIONS, Math.min(MAX_ITERATIONS, Integer.parseInt(value.trim()))); }
        catch (RuntimeException ignored) { return DEFAULT_ITERATIONS; }
    }

    /**
     * Failures from creating the benchmark renderer land in this catch, since run reports its own
     * failures. The close call is queued in finally whether or not the run succeeded.
     */
    private void runIsolated(CosmicTextRenderer source, int iterations) {
        CosmicTextRenderer benchmark = null;
        try {
            benchmark = source.createBenchmarkRenderer();
            log("Isolated benchmark backend ready");
            run(benchmark, iterations);
        } catch (Throwable throwable) {
            reportFailure(throwable);
        } finally {
            if (benchmark != null) {
                Minecraft.func_71410_x().func_152344_a(benchmark::close);
            }
        }
    }

    /**
     * Runs on the benchmark executor. The step numbers here must match the listener bases and
     * TOTAL_STEPS: SDF covers steps 0 to 5, character cache 6 and 7, the atlas 8 to 10, and the
     * four async runs 11 to 14, so the last async run sets completedSteps to 15.
     */
    private void run(CosmicTextRenderer cosmic, int iterations) {
        try {
            final List<Bar> result = new ArrayList<>();
            progressLabel = "SDF preparation";
            log("Starting SDF preparation");
            // listener(0) is only the fallback base; the named SDF phases place themselves on
            // steps 0 to 5 inside the listener.
            var sdf = cosmic.benchmarkSdfRaster(iterations, listener(0));
            result.add(new Bar("RGBA preparation", sdf.rgbaMillis()));
            // Legacy and cached timings arrive in nanoseconds and are divided here, e.g. 2_500_000
            // ns gives 2.5 ms.
            result.add(new Bar("Legacy SDF preparation", sdf.legacySdfNanos / 1_000_000.0));
            result.add(new Bar("SDF preparation", sdf.sdfMillis()));
            result.add(new Bar("SDF memory hit + decode", sdf.sdfCachedNanos / 1_000_000.0));
            result.add(new Bar("MSDF preparation", sdf.msdfMillis()));
            result.add(new Bar("MSDF memory hit + decode", sdf.msdfCachedNanos / 1_000_000.0));
            // Each publish sends a copy of the growing list, so bars appear phase by phase rather
            // than only at the end.
            publishPartial(result);

            progressLabel = "Character cache";
            log("Starting character cache benchmark");
            var character = cosmic.benchmarkCharacterCache(iterations, listener(6));
            result.add(new Bar("Exact text width", character.exactMillis()));
            // Character cache spans steps 6 and 7, so the exact-width result alone advances the
            // counter to 7.
            completedSteps = 7;
            publishPartial(result, "Exact text width measured");
            result.add(new Bar("Probed character width", character.characterMillis()));
            completedSteps = 8;
            publishPartial(result, "Probed character width measured");

            progressLabel = "Glyph atlas (Minecraft thread)";
            log("Starting glyph atlas benchmark on the client thread");
            // The atlas benchmark is wrapped in a FutureTask and handed to func_152344_a; get()
            // then blocks this worker until that task has run, and a failure inside it comes back
            // wrapped in an ExecutionException, which reportFailure unwraps to its root cause.
            FutureTask<CosmicTextRenderer.AtlasBenchmarkResult> atlasTask = new FutureTask<>(() -> cosmic.benchmarkGlyphAtlas(iterations, listener(8)));
            Minecraft.func_71410_x().func_152344_a(atlasTask);
            var atlas = atlasTask.get();
            result.add(new Bar("Atlas cold", atlas.atlasColdMillis()));
            completedSteps = 10;
            publishPartial(result, "Atlas cold measured");
            result.add(new Bar("Atlas hit", atlas.atlasHitMillis()));
            completedSteps = 11;
            publishPartial(result);

            for (int workers : new int[]{1, 2, 4, 8}) {
                progressLabel = "Async rendering (" + workers + " workers)";
                log("Starting async benchmark with " + workers + " workers");
                // Maps worker counts 1, 2, 4 and 8 to bases 11 to 14; e.g. 4 workers uses base 13,
                // so its progress moves from 13 toward 14.
                int base = 11 + (workers == 1 ? 0 : workers == 2 ? 1 : workers == 4 ? 2 : 3);
                var async = cosmic.benchmarkAsyncRendering(iterations, workers, listener(base));
                result.add(new Bar("Async " + workers + " workers", async.asynchronousMillis()));
                // Set, not added to: the phase's own progress report may already have counted it.
                completedSteps = base + 1;
                publishPartial(result);
            }
            // Marks the run complete, which also clears running and writes the result files.
            publish(result);
        } catch (Throwable throwable) {
            reportFailure(throwable);
        }
    }

    /**
     * Walks getCause to the deepest cause, stopping at a cause that points to itself, and shows
     * its message or, when that is null, its simple class name. For a LinkageError at either end
     * it also logs where CosmicTextRenderer was loaded from. The state change is queued through
     * func_152344_a and leaves bars already published in place.
     */
    private void reportFailure(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        final String detail = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        String rendererSource = null;
        if (error instanceof LinkageError || cause instanceof LinkageError) {
            try {
                rendererSource = String.valueOf(CosmicTextRenderer.class.getProtectionDomain().getCodeSource().getLocation());
            } catch (Throwable ignored) {
                // The source location is only extra diagnostics.
            }
        }
        // Copied to a final local so the queued lambda can capture it.
        final String source = rendererSource;
        Minecraft.func_71410_x().func_152344_a(() -> {
            running = false;
            status = "Benchmark failed: " + detail;
            progressLabel = "Failed";
            appendLog("ERROR: " + detail);
            if (source != null) appendLog("CosmicTextRenderer loaded from " + source);
        });
    }

    /**
     * Turns phase progress into a position on the 0 to 15 scale: completed/total is clamped to
     * 0..1 and added to baseStep, except that known phase names pin themselves to fixed steps
     * whatever the base, Warmup phases keep the current value, and Async sync phases fill only the
     * first quarter of their step. Example: base 13 with "Async sync" at 2/4 gives 13.125; "Atlas
     * cold" at 5/10 gives 9.5 under any base.
     */
    private CosmicTextRenderer.BenchmarkListener listener(int baseStep) {
        return new CosmicTextRenderer.BenchmarkListener() {
            @Override public void progress(String phase, int completed, int total) {
                double fraction = total <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, (double) completed / total));
                double step = baseStep + fraction;
                if (phase.equals("RGBA preparation")) step = fraction;
                else if (phase.equals("Legacy SDF preparation")) step = 1.0 + fraction;
                else if (phase.equals("SDF preparation")) step = 2.0 + fraction;
                else if (phase.startsWith("SDF memory")) step = 3.0 + fraction;
                else if (phase.equals("MSDF preparation")) step = 4.0 + fraction;
                else if (phase.startsWith("MSDF memory")) step = 5.0 + fraction;
                else if (phase.startsWith("Character exact")) step = 6.0 + fraction;
                else if (phase.startsWith("Character cache")) step = 7.0 + fraction;
                else if (phase.startsWith("Atlas complete-string")) step = 8.0 + fraction;
                else if (phase.startsWith("Atlas cold")) step = 9.0 + fraction;
                else if (phase.startsWith("Atlas hit")) step = 10.0 + fraction;
                else if (phase.startsWith("Warmup")) step = progressValue;
                else if (phase.startsWith("Async sync")) step = baseStep + fraction * 0.25;
                // The label ends in completed/total, which updateProgress parses back into the
                // sub-progress fraction.
                updateProgress(step, phase + " " + completed + "/" + total);
            }

            @Override public void log(String message) {
                NfrBenchmarkPanel.this.log(message);
            }

            @Override public void result(String label, double millis) {
                // Single results reported by the renderer appear at once and are later replaced by
                // the bar with the same label from publishResult.
                publishMeasured(new Bar(label, millis));
            }
        };
    }

    /**
     * Progress only moves forward: the new value is capped at TOTAL_STEPS and kept only if larger,
     * so a Warmup report or a late report from an earlier phase does not wind the bar back.
     * Example: 9.5 arriving after 9.8 leaves 9.8 and completedSteps 9.
     */
    private void updateProgress(double value, String label) {
        runOnClient(() -> {
            progressValue = Math.max(progressValue, Math.min(TOTAL_STEPS, value));
            progressLabel = label;
            int separator = label.lastIndexOf(' ');
            subProgressLabel = label;
            // e.g. "Atlas hit 3/10" splits at its last space into "3/10", giving 0.3; a label
            // without a space keeps the old sub value.
            if (separator > 0) subProgressValue = parseFraction(label.substring(separator + 1));
            completedSteps = Math.min(TOTAL_STEPS, (int) Math.floor(progressValue));
        });
    }

    /**
     * Returns 0 for a suffix with no slash, a leading slash, a non-number or a total of zero or
     * less; otherwise done/total clamped to 0..1.
     */
    private static double parseFraction(String suffix) {
        try {
            int slash = suffix.indexOf('/');
            if (slash <= 0) return 0.0;
            int done = Integer.parseInt(suffix.substring(0, slash));
            int total = Integer.parseInt(suffix.substring(slash + 1));
            return total <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, (double) done / total));
        } catch (RuntimeException ignored) {
            return 0.0;
        }
    }

    /**
     * Null or empty messages are dropped; the rest are appended through runOnClient.
     */
    private void log(String message) {
        if (message == null || message.isEmpty()) return;
        runOnClient(() -> appendLog(message));
    }

    /**
     * Runs the action at once when func_152345_ab returns true and otherwise passes it to
     * func_152344_a, so callers on either thread can use it.
     */
    private static void runOnClient(Runnable action) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.func_152345_ab()) action.run();
        else minecraft.func_152344_a(action);
    }

    /**
     * Copies the list, appends, and keeps only the newest 32 entries, so a 33rd message drops the
     * oldest; the field is then swapped for an unmodifiable list.
     */
    private void appendLog(String message) {
        List<String> next = new ArrayList<>(logs);
        next.add(message);
        if (next.size() > 32) next = new ArrayList<>(next.subList(next.size() - 32, next.size()));
        logs = Collections.unmodifiableList(next);
    }

    /**
     * Merges one bar by label: a bar with the same label is replaced in its position, otherwise
     * the new one is appended, and the fastest label is recomputed.
     */
    private void publishMeasured(Bar measured) {
        runOnClient(() -> {
            List<Bar> next = new ArrayList<>(bars);
            boolean replaced = false;
            for (int index = 0; index < next.size(); index++) {
                if (next.get(index).label.equals(measured.label)) {
                    next.set(index, measured);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) next.add(measured);
            bars = Collections.unmodifiableList(next);
            best = fastestLabel(next);
        });
    }

    /**
     * Picks the smallest positive time, keeping the first on ties; zero and negative times are
     * ignored, and a list with none left gives "-". E.g. bars of 0.0, 3.5 and 1.25 ms give that
     * last label with " (1.25 ms)".
     */
    private static String fastestLabel(List<Bar> values) {
        Bar fastest = null;
        for (Bar bar : values) {
            if (bar.millis > 0.0 && (fastest == null || bar.millis < fastest.millis)) fastest = bar;
        }
        return fastest == null ? "-" : fastest.label + String.format(Locale.ROOT, " (%.2f ms)", fastest.millis);
    }

    private void publish(List<Bar> result) {
        publishResult(result, true);
    }

    private void publishPartial(List<Bar> result) {
        publishResult(result, false, null);
    }

    private void publishPartial(List<Bar> result, String message) {
        publishResult(result, false, message);
    }

    private void publishResult(List<Bar> result, boolean complete) {
        publishResult(result, complete, null);
    }

    private void publishResult(List<Bar> result, boolean complete, String message) {
        // Copied here because the worker keeps adding to result after this returns, while the
        // merge runs later in the queued task.
        final List<Bar> snapshot = new ArrayList<>(result);
        Minecraft.func_71410_x().func_152344_a(() -> {
            // Each snapshot bar replaces the bar with its label or is appended, so repeated
            // partial publishes of the same growing list keep one bar per label in first-seen
            // order.
            List<Bar> next = new ArrayList<>(bars);
            for (Bar measured : snapshot) {
                boolean replaced = false;
                for (int index = 0; index < next.size(); index++) {
                    if (next.get(index).label.equals(measured.label)) {
                        next.set(index, measured);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) next.add(measured);
            }
            bars = Collections.unmodifiableList(next);
            best = fastestLabel(next);
            if (message != null) appendLog(message);
            // Completion forces every progress value to its maximum, clears running and then
            // writes the result files.
            if (complete) {
                status = "Complete";
                completedSteps = TOTAL_STEPS;
                progressValue = TOTAL_STEPS;
                subProgressValue = 1.0;
                progressLabel = "Complete";
                subProgressLabel = "Complete";
                running = false;
                saveResult(next);
                appendLog("Benchmark complete");
            }
        });
    }

    /**
     * Writes the same lines twice: benchmark-last.tsv is overwritten each time and is what
     * readLastResult reads, while benchmark-<millis>.tsv is created new; if that name already
     * exists the second write throws and the error is logged after the first file was written.
     * Times use six decimals in Locale.ROOT so the decimal point stays a dot for
     * Double.parseDouble.
     */
    private void saveResult(List<Bar> values) {
        try {
            final Path directory = resultsDirectory();
            Files.createDirectories(directory);
            final List<String> lines = new ArrayList<>();
            lines.add("# SyneRia benchmark result");
            lines.add("# mode=" + (activeQuick ? "quick" : "full"));
            lines.add("# iterations=" + activeIterations);
            lines.add("# timestamp=" + System.currentTimeMillis());
            for (Bar value : values) {
                lines.add(value.label + "\t" + String.format(Locale.ROOT, "%.6f", value.millis));
            }
            Files.write(directory.resolve("benchmark-last.tsv"), lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            Files.write(directory.resolve("benchmark-" + System.currentTimeMillis() + ".tsv"), lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            appendLog("Saved result to " + directory.resolve("benchmark-last.tsv").toAbsolutePath());
        } catch (Throwable throwable) {
            appendLog("ERROR saving result: " + throwable.getMessage());
            SyneRia.LOGGER.warn("Unable to save benchmark result", throwable);
        }
    }

    /**
     * Redraws everything from the volatile fields each frame, with a width of at least 260 and the
     * height fixed by preferredHeight.
     */
    @Override public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        super.draw(context, widgetTheme);
        Platform.setupDrawFont();
        Minecraft minecraft = Minecraft.func_71410_x();
        FontRenderer font = minecraft.field_71466_p;
        int width = Math.max(260, this.getArea().w());
        int height = preferredHeight();
        Gui.func_73734_a(4, 4, width - 4, height - 4, 0x66131A24);
        font.func_78276_b("Benchmark combinations", 10, 10, 0xFFE6ECF3);
        font.func_78276_b(status, 10, 25, running ? 0xFFFFD166 : 0xFFB8C4D4);
        font.func_78276_b("Best: " + best, 10, 40, 0xFF8FE3CF);
        int progressY = 53;
        int progressWidth = Math.max(80, width - 20);
        Gui.func_73734_a(10, progressY, 10 + progressWidth, progressY + 8, 0x503C4656);
        int progress = Math.max(0, Math.min(TOTAL_STEPS, completedSteps));
        double shownProgress = Math.max(0.0, Math.min(TOTAL_STEPS, progressValue));
        // e.g. width 400 gives a 380 px track, and progressValue 7.5 fills 380 * 7.5 / 15 = 190
        // px.
        int fillWidth = (int) Math.round(progressWidth * (shownProgress / TOTAL_STEPS));
        if (fillWidth > 0) {
            int fill = running ? 0xFFFFD166 : 0xFF66F2B3;
            Gui.func_73734_a(10, progressY, 10 + fillWidth, progressY + 8, fill);
        }
        font.func_78276_b(progress + " / " + TOTAL_STEPS + "  " + progressLabel, 10, 65, 0xFFB8C4D4);
        int subY = 79;
        int subWidth = Math.max(80, width - 20);
        Gui.func_73734_a(10, subY, 10 + subWidth, subY + 6, 0x503C4656);
        int subFill = (int) Math.round(subWidth * Math.max(0.0, Math.min(1.0, subProgressValue)));
        if (subFill > 0) {
            Gui.func_73734_a(10, subY, 10 + subFill, subY + 6, running ? 0xFFFF9F43 : 0xFF66F2B3);
        }
        font.func_78276_b("Sub: " + subProgressLabel, 10, 89, 0xFF9DAABD);
        int legendY = 98;
        font.func_78276_b("Legend", 10, legendY, 0xFFE6ECF3);
        // The legend swatch uses the same colour as the fastest bar below.
        Gui.func_73734_a(58, legendY + 2, 68, legendY + 10, 0xFF66F2B3);
        font.func_78276_b("fastest", 72, legendY, 0xFFB8C4D4);
        Gui.func_73734_a(132, legendY + 2, 142, legendY + 10, 0xFF43C7FF);
        font.func_78276_b("other (gradient)", 146, legendY, 0xFFB8C4D4);
        List<Bar> values = bars;
        if (values.isEmpty()) font.func_78276_b("Click Run to compare SDF, atlas, cache, and async paths.", 10, 105, 0xFF9DAABD);
        double maximum = 0.0;
        for (Bar value : values) maximum = Math.max(maximum, value.millis);
        // Only positive times count, matching fastestLabel, so zero-time bars are never
        // highlighted.
        double minimum = Double.POSITIVE_INFINITY;
        for (Bar value : values) {
            if (value.millis > 0.0) minimum = Math.min(minimum, value.millis);
        }
        int valueWidth = 56;
        // The value column fits the widest formatted time plus padding, between 56 and 100 px.
        for (Bar value : values) valueWidth = Math.max(valueWidth, font.func_78256_a(formatMillis(value.millis)) + 6);
        valueWidth = Math.min(100, valueWidth);
        // e.g. width 400 with valueWidth 56 gives chartX min(133, 292) = 133, chartWidth 203 and
        // labelWidth 119.
        int chartX = Math.min(Math.max(112, width / 3), Math.max(72, width - valueWidth - 52));
        int chartWidth = Math.max(44, width - chartX - valueWidth - 8);
        int labelWidth = Math.max(44, chartX - 14);
        int rowY = 120;
        // A spread of 16 times or more switches to log scale, e.g. times of 0.5 and 10 ms have
        // ratio 20.
        boolean logarithmic = minimum > 0.0 && maximum / minimum >= 16.0;
        if (!values.isEmpty()) font.func_78276_b(logarithmic ? "Results (log scale)" : "Results (linear scale)", 10, rowY - 13, 0xFF9DAABD);
        for (int index = 0; index < values.size(); index++) {
            Bar value = values.get(index);
            int y = rowY + index * 22;
            // Exact equality with the minimum, so every bar tied for fastest is highlighted.
            boolean fastest = value.millis > 0.0 && value.millis == minimum;
            String label = font.func_78269_a(value.label, labelWidth);
            font.func_78276_b(label, 10, y + 3, fastest ? 0xFFFFFFFF : 0xFFD4DCE8);
            // Log scale uses log1p of both values: with maximum 10 and value 0.5 this gives about
            // 0.405 / 2.398 = 0.17, about 34 px of 203, against 10 px on the linear scale.
            double normalized = maximum <= 0.0 ? 0.0 : logarithmic ? Math.log1p(Math.max(0.0, value.millis)) / Math.log1p(maximum) : value.millis / maximum;
            int barWidth = (int) Math.round(chartWidth * Math.max(0.0, Math.min(1.0, normalized)));
            int fill = fastest ? 0xFF66F2B3
                    : Arc3DApi.lerpArgb(0xFF43C7FF, 0xFFD084FF, maximum <= 0.0 ? 0.0F : (float) (value.millis / maximum));
            Gui.func_73734_a(chartX, y, chartX + chartWidth, y + 14, 0x503C4656);
            // A nonzero bar is drawn at least 2 px wide so tiny results stay visible.
            if (barWidth > 0) Gui.func_73734_a(chartX, y, chartX + Math.max(2, barWidth), y + 14, fill);
            String valueText = font.func_78269_a(formatMillis(value.millis), valueWidth - 4);
            font.func_78276_b(valueText, chartX + chartWidth + 4, y + 3, 0xFFB8C4D4);
        }
        // The log starts below the last row, or below one empty row when there are no bars.
        int logY = rowY + Math.max(1, values.size()) * 22 + 8;
        font.func_78276_b("Log", 10, logY, 0xFFE6ECF3);
        // Shows at most the newest 8 entries and stops early once a line would come within 16 px
        // of the bottom edge.
        int visible = Math.min(8, logs.size());
        int first = Math.max(0, logs.size() - visible);
        for (int index = first; index < logs.size(); index++) {
            int y = logY + 15 + (index - first) * 15;
            if (y + 10 >= height - 6) break;
            String line = logs.get(index);
            font.func_78276_b(font.func_78269_a(line, Math.max(1, width - 20)), 10, y, 0xFF9DAABD);
        }
    }

    /**
     * Times of 10000 ms or more drop a decimal, e.g. 12345.678 gives "12345.7 ms" while 3.14159
     * gives "3.14 ms".
     */
    private static String formatMillis(double millis) {
        if (millis >= 10000.0) return String.format(Locale.ROOT, "%.1f ms", millis);
        return String.format(Locale.ROOT, "%.2f ms", millis);
    }

    /**
     * One chart row: a label that also serves as the merge key in publishResult and
     * publishMeasured, and a time in milliseconds.
     */
    private record Bar(String label, double millis) {}
}
