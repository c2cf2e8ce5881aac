/*
 * Shows the Cosmic text renderer's cache statistics in a ModularUI widget and lets the user clear
 * the caches, open the cache directory and prewarm the glyph atlas. A batch is a string of code
 * points built by commonGlyphSet or rangeGlyphSet. startBatch queues it on the Minecraft client
 * thread, where runBatchChunk prewarms up to CHUNK_CODE_POINTS code points per call and requeues
 * itself until the string is used up. The batch fields carry progress between those calls, and
 * draw reads them each frame. Statistics come from a snapshot that state() refreshes at most every
 * half second.
 */
package syneria.client.gui.component.business;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import java.awt.Desktop;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import syneria.SyneRia;
import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.resources.I18n;

public final class NfrCacheManagementPanel extends Widget<NfrCacheManagementPanel>
        implements ILayoutWidget {

    /**
     * Cap for the default batch. The first four ranges in commonGlyphSet give 95 + 96 + 128 + 64 =
     * 383 code points, so only the first 385 code points from 0x4E00 are added.
     */
    private static final int BATCH_LIMIT = 768;
    /**
     * Cap for a caller-chosen range. For example, 0x4E00..0x9FFF holds 20992 code points and is
     * cut to its first 4096.
     */
    private static final int RANGE_BATCH_LIMIT = 4096;
    /**
     * Code points prewarmed per client-thread task, which keeps the work done in each frame small.
     */
    private static final int CHUNK_CODE_POINTS = 24;

    /**
     * draw reads batchRunning, batchDone, batchTotal and batchStatus while runBatchChunk updates
     * them. Setting batchRunning to false also makes any task still queued return at once.
     */
    private volatile boolean batchRunning;
    private volatile int batchDone;
    private volatile int batchTotal;
    private volatile String batchStatus = "-";
    private String batchText = "";
    /**
     * Char index into batchText, not a code point count, so it moves by 2 for a supplementary code
     * point.
     */
    private int batchOffset;
    /**
     * A System.nanoTime value, used only as a difference against the current time.
     */
    private long lastSnapshotNanos;
    private CosmicTextRenderer.CacheManagementState snapshot;

    public int preferredHeight() {
        return 190;
    }

    @Override
    public boolean layoutWidgets() {
        return true;
    }

    /**
     * Stops a running batch because the queued runBatchChunk sees batchRunning false and returns.
     * Dropping snapshot makes the next draw fetch fresh counts instead of waiting out the 500 ms.
     */
    public void clear() {
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null) {
            this.batchStatus = tr("syneria.gui.cache.unavailable");
            return;
        }
        renderer.clearCaches(true);
        this.batchRunning = false;
        this.batchStatus = tr("syneria.gui.cache.cleared");
        this.snapshot = null;
    }

    /**
     * Does nothing when there is no renderer or the directory is empty or "-". The directory is
     * created first so Desktop.open has something to open. Any error is only logged as a warning,
     * and nothing opens when the desktop is unsupported.
     */
    public void openDirectory() {
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        String value = renderer == null ? "" :
                renderer.cacheManagementState().directory;
        if (value == null || value.isEmpty() || "-".equals(value)) {
            return;
        }
        try {
            File directory = new File(value);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(directory);
            }
        } catch (Throwable error) {
            SyneRia.LOGGER.warn("Unable to open Cosmic cache directory", error);
        }
    }

    public void startBatch() {
        startBatch(commonGlyphSet(BATCH_LIMIT));
    }

    /**
     * The bounds may come in either order; rangeGlyphSet clamps them to 0..0x10FFFF and swaps them
     * if needed.
     */
    public void startBatch(int firstCodePoint, int lastCodePoint) {
        startBatch(rangeGlyphSet(firstCodePoint, lastCodePoint, RANGE_BATCH_LIMIT));
    }

    /**
     * Ignored while a batch runs, so two chains of runBatchChunk never share batchOffset.
     * batchTotal counts code points rather than chars, so it matches how batchDone grows.
     */
    private void startBatch(String text) {
        if (this.batchRunning) {
            return;
        }
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null || !renderer.isReady()) {
            this.batchStatus = tr("syneria.gui.cache.unavailable");
            return;
        }
        this.batchText = text == null ? "" : text;
        this.batchOffset = 0;
        this.batchDone = 0;
        this.batchTotal = this.batchText.codePointCount(0, this.batchText.length());
        // Empty when text was null or the range held only surrogates, for example 0xD800..0xDFFF,
        // because rangeGlyphSet skips those.
        if (this.batchTotal == 0) {
            this.batchStatus = tr("syneria.gui.cache.range_empty");
            return;
        }
        this.batchRunning = true;
        this.batchStatus = tr("syneria.gui.cache.batch_running");
        // The first chunk is queued on the client thread rather than run inside this call.
        Minecraft.func_71410_x().func_152344_a(this::runBatchChunk);
    }

    /**
     * Each run checks batchRunning and the renderer again, since clear() or the loss of the
     * renderer can happen between queued runs.
     */
    private void runBatchChunk() {
        if (!this.batchRunning) {
            return;
        }
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null || !renderer.isReady()) {
            this.batchRunning = false;
            this.batchStatus = tr("syneria.gui.cache.unavailable");
            return;
        }
        int end = this.batchOffset;
        int count = 0;
        // Walks whole code points, so 24 code points that include one supplementary character span
        // 25 chars, and the substring never splits a surrogate pair.
        while (end < this.batchText.length() && count < CHUNK_CODE_POINTS) {
            end += Character.charCount(this.batchText.codePointAt(end));
            count++;
        }
        if (end > this.batchOffset) {
            renderer.prewarmGlyphAtlas(this.batchText.substring(this.batchOffset, end));
            this.batchOffset = end;
            this.batchDone += count;
        }
        // Once the offset reaches the end, the status switches to complete and no further task is
        // queued.
        if (this.batchOffset >= this.batchText.length()) {
            this.batchRunning = false;
            this.batchStatus = tr("syneria.gui.cache.batch_complete");
        } else {
            // Handed on from another thread, so that the client thread runs it in a later frame
            // instead of at once.
            CompletableFuture.runAsync(() -> Minecraft.func_71410_x().func_152344_a(this::runBatchChunk));
        }
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> theme) {
        super.draw(context, theme);
        Platform.setupDrawFont();
        Minecraft minecraft = Minecraft.func_71410_x();
        FontRenderer font = minecraft.field_71466_p;
        int width = Math.max(260, this.getArea().w());
        // The panel always draws at least 260 by 190 pixels, whatever area it is given. Text rows
        // sit 18 pixels apart, starting at y = 29.
        int height = Math.max(preferredHeight(), this.getArea().h());
        Gui.func_73734_a(4, 4, width - 4, height - 4, 0x66131A24);
        font.func_78276_b(tr("syneria.gui.cache.management"), 10, 10, 0xFFE6ECF3);

        CosmicTextRenderer.CacheManagementState state = state();
        // When no renderer exists or its state reports it unavailable, the statistics, directory
        // and batch progress are all skipped.
        if (state == null || !state.available) {
            font.func_78276_b(tr("syneria.gui.cache.unavailable"), 10, 29, 0xFFFFB4B4);
            return;
        }
        font.func_78276_b(String.format(Locale.ROOT,
                        "%s: %d   %s: %d   %s: %d",
                        tr("syneria.gui.cache.text_entries"), state.renderEntries,
                        tr("syneria.gui.cache.measure_entries"), state.measureEntries,
                        tr("syneria.gui.cache.character_entries"), state.characterEntries),
                10, 29, 0xFFD4DCE8);
        font.func_78276_b(String.format(Locale.ROOT,
                        "%s: %d   hit %d / miss %d / disk %d",
                        tr("syneria.gui.cache.glyph_entries"), state.glyphEntries,
                        state.glyphHits, state.glyphMisses, state.glyphDiskHits),
                10, 47, 0xFFD4DCE8);
        font.func_78276_b(String.format(Locale.ROOT,
                        "%s: %d files, %s",
                        tr("syneria.gui.cache.disk"),
                        state.diskEntries, state.diskSize()),
                10, 65, 0xFFD4DCE8);
        font.func_78276_b(String.format(Locale.ROOT,
                        "%s: %d files, %s   %s: %d files, %s",
                        tr("syneria.gui.cache.sdf_mask"),
                        state.diskEntries, state.diskSize(),
                        tr("syneria.gui.cache.sdf_outline"),
                        state.sdfOutlineDiskEntries, diskSize(state.sdfOutlineDiskBytes)),
                10, 83, 0xFFD4DCE8);
        font.func_78276_b(String.format(Locale.ROOT,
                        "%s: %d files, %s",
                        tr("syneria.gui.cache.msdf"),
                        state.msdfDiskEntries, diskSize(state.msdfDiskBytes)),
                10, 101, 0xFFD4DCE8);
        String directory = state.directory;
        // Long paths keep their last 65 chars behind "...", which gives 68 chars in all.
        if (directory.length() > 68) {
            directory = "..." + directory.substring(directory.length() - 65);
        }
        font.func_78276_b(tr("syneria.gui.cache.directory") + ": " + directory,
                10, 119, 0xFF9DAABD);
        // Counts are shown only while a batch runs; otherwise only the last status message
        // appears.
        String progress = this.batchRunning
                ? String.format(Locale.ROOT, "%s (%d/%d)",
                this.batchStatus, this.batchDone, this.batchTotal)
                : this.batchStatus;
        font.func_78276_b(tr("syneria.gui.cache.batch") + ": " + progress,
                10, 137, this.batchRunning ? 0xFFFFD166 : 0xFF8FE3CF);
        if (this.batchRunning && this.batchTotal > 0) {
            int barWidth = Math.max(80, width - 20);
            Gui.func_73734_a(10, 155, 10 + barWidth, 163, 0x503C4656);
            // The product is formed before dividing so the bar grows in whole pixels. For example,
            // barWidth 240 with 12 of 768 done gives 2880 / 768 = 3.75, which rounds to 4.
            int fill = (int) Math.round((double) (barWidth * this.batchDone) / this.batchTotal);
            if (fill > 0) {
                Gui.func_73734_a(10, 155, 10 + fill, 163, 0xFFFFD166);
            }
        }
    }

    /**
     * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KiB" and 3145728
     * gives "3.0 MiB".
     */
    private static String diskSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Reuses the renderer's state for 500 ms because draw runs every frame. A null snapshot, when
     * there is no renderer, is fetched again on every call.
     */
    private CosmicTextRenderer.CacheManagementState state() {
        long now = System.nanoTime();
        if (this.snapshot == null || now - this.lastSnapshotNanos > 500_000_000L) {
            CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
            this.snapshot = renderer == null ? null : renderer.cacheManagementState();
            this.lastSnapshotNanos = now;
        }
        return this.snapshot;
    }

    /**
     * Ranges are added in order, and adding stops as soon as the builder holds limit code points.
     */
    private static String commonGlyphSet(int limit) {
        StringBuilder result = new StringBuilder(limit);
        appendRange(result, 0x0020, 0x007E, limit);
        appendRange(result, 0x00A0, 0x00FF, limit);
        appendRange(result, 0x2500, 0x257F, limit);
        appendRange(result, 0x3000, 0x303F, limit);
        appendRange(result, 0x4E00, 0x9FFF, limit);
        return result.toString();
    }

    /**
     * Both ends are clamped to 0..0x10FFFF and swapped if reversed. Surrogates 0xD800..0xDFFF are
     * skipped because they cannot stand alone as code points. The initial capacity is between 16
     * and limit.
     */
    private static String rangeGlyphSet(int first, int last, int limit) {
        int start = Math.max(0, Math.min(0x10FFFF, first));
        int end = Math.max(0, Math.min(0x10FFFF, last));
        if (end < start) {
            int swap = start;
            start = end;
            end = swap;
        }
        StringBuilder result = new StringBuilder(Math.min(limit, Math.max(16, end - start + 1)));
        for (int codePoint = start;
             codePoint <= end && result.codePointCount(0, result.length()) < limit;
             codePoint++) {
            if (codePoint < 0xD800 || codePoint > 0xDFFF) {
                result.appendCodePoint(codePoint);
            }
        }
        return result.toString();
    }

    /**
     * Does not skip surrogates; the ranges passed in by commonGlyphSet contain none.
     */
    private static void appendRange(StringBuilder result, int first, int last, int limit) {
        for (int codePoint = first;
             codePoint <= last && result.codePointCount(0, result.length()) < limit;
             codePoint++) {
            result.appendCodePoint(codePoint);
        }
    }

    /**
     * Looks up the translated text for key through I18n, with no format arguments.
     */
    private static String tr(String key) {
        return I18n.func_135052_a(key);
    }
}
