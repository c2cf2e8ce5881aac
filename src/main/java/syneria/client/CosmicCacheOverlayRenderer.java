/*
 * Draws a debug panel showing the cosmic text renderer's cache occupancy and hit rates, and lets
 * the user drag or pin it while Alt is held. Each draw samples the renderer's cache state into
 * young and old ring buffers, one slot per row, then renders a stacked-bar history next to the
 * current counts. onOverlay draws the panel while it is unpinned, or while pinned until a
 * compositor surface registers; renderPinned draws it whenever it is pinned. Mouse input reaches
 * handlePointer from onMouse or from outside callers, and it writes the pin flag and position to
 * SyneriaConfig, saving once a drag ends.
 */
package syneria.client;

import icyllis.arc3d.core.Color;

import java.awt.Rectangle;
import java.util.Locale;

import syneria.api.arc3d.Arc3DApi;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;
import syneria.core.font.cosmic.CosmicTextRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public final class CosmicCacheOverlayRenderer {
    private static final int PANEL_WIDTH = 540;
    private static final int PANEL_HEIGHT = 230;
    /**
     * Number of samples each row keeps; once all are filled, the oldest slot is overwritten on
     * every draw.
     */
    private static final int HISTORY = 120;
    private static final int SINGLE_COLOR = 0xFF718096;
    /**
     * Fixed display capacity for both halves of the adaptive row, used to scale its bars and in
     * its "x/256" text.
     */
    private static final int ADAPTIVE_MAX_ENTRIES = 256;

    private static final int[] GENERATIONAL_COLORS = {
            0xFF43C7FF, 0xFF58D5FF, 0xFFB36BFF, 0xFFD084FF,
            0xFF59D6A0, 0xFFFFB454
    };
    /**
     * One graph row per colour: text, measure, char tex, char width, async and adaptive, in this
     * order.
     */
    private static final int ROWS = GENERATIONAL_COLORS.length;
    /**
     * Row-major ring buffers indexed row * HISTORY + slot, so row 2, slot 5 lives at index 245.
     */
    private static final int[] youngHistory = new int[ROWS * HISTORY];
    private static final int[] oldHistory = new int[ROWS * HISTORY];
    /**
     * historyCount is how many slots are filled (at most HISTORY), and historyCursor is the next
     * slot to write.
     */
    private static int historyCount;
    private static int historyCursor;
    /**
     * Records the generational flag the buffers were filled under, so that a mode change clears
     * them instead of mixing the two layouts.
     */
    private static boolean historyMode;
    private static boolean historyInitialized;
    /**
     * Volatile because markCompositorSurfaceRegistered may be called from another thread than the
     * one that renders the overlay.
     */
    private static volatile boolean compositorSurfaceRegistered;
    private static boolean dragging;
    /**
     * Set while dragging moves the panel, so that finishDrag writes the config to disk once
     * instead of on every move.
     */
    private static boolean positionDirty;
    /**
     * Offset from the panel's top-left corner to the point where the drag began, so the panel
     * keeps its grip point under the cursor.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;

    public static boolean isPinned() {
        return SyneriaConfig.cacheOverlayPinned();
    }

    // Edit mode is active while either Alt key is held
    public static boolean editModeActive() {
        return Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU);
    }

    public static void markCompositorSurfaceRegistered() {
        // Once this is set, onOverlay stops drawing the pinned panel and leaves that to
        // renderPinned.
        compositorSurfaceRegistered = true;
    }

    public static boolean needsDirectPinnedRender() {
        return isPinned() && !compositorSurfaceRegistered;
    }

    private static int panelX(int screenWidth) {
        int stored = SyneriaConfig.cacheOverlayX();
        // A stored value of zero or less means no position has been saved, so the panel is
        // centred: on a 960-wide screen it sits at 480 - 270 = 210.
        return stored <= 0 ? Math.max(4, screenWidth / 2 - PANEL_WIDTH / 2) : clampX(stored, screenWidth);
    }

    private static int panelY(int screenHeight) {
        int stored = SyneriaConfig.cacheOverlayY();
        // The default position is 8 px above the bottom edge: on a 540-high screen that is 540 -
        // 230 - 8 = 302.
        return stored <= 0 ? Math.max(4, screenHeight - PANEL_HEIGHT - 8) : clampY(stored, screenHeight);
    }
    public static Rectangle panelBounds(int screenWidth, int screenHeight) {
        return new Rectangle(panelX(screenWidth), panelY(screenHeight), PANEL_WIDTH, PANEL_HEIGHT);
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Only the post event for the whole overlay is used, so the panel is drawn once per frame
        // on top of the HUD.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !SyneriaConfig.debugCacheOverlay()) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71474_y == null) return;
        // When the panel is unpinned, it is shown only while the field_74330_P game setting is on.
        if (!minecraft.field_71474_y.field_74330_P && !isPinned()) return;

        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null || !renderer.isReady()) return;

        ScaledResolution resolution = event.getResolution();
        // When pinned, the panel is drawn here only until a compositor surface registers. When
        // unpinned, the check above makes this always true. Pinned or not, it is drawn at the
        // stored position, where handlePointer hit-tests it.
        boolean directPinned = isPinned()
                ? !compositorSurfaceRegistered
                : minecraft.field_71474_y.field_74330_P;
        if (directPinned) {
            draw(minecraft, renderer.cacheVisualState(), resolution.func_78326_a(), resolution.func_78328_b(),
                    panelX(resolution.func_78326_a()), panelY(resolution.func_78328_b()));
        }
    }

    @SubscribeEvent
    public void onMouse(MouseEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || !SyneriaConfig.debugCacheOverlay()) return;
        if (!editModeActive()) {
            finishDrag();
            return;
        }
        ScaledResolution resolution = new ScaledResolution(minecraft);
        // Maps raw mouse coordinates to scaled GUI coordinates; Math.max(1, ...) avoids dividing
        // by zero. For example, x 1000 on a 1920-wide display with a scaled width of 960 gives
        // 500.
        int x = event.getX() * resolution.func_78326_a() / Math.max(1, minecraft.field_71443_c);
        int guiY = event.getY() * resolution.func_78328_b() / Math.max(1, minecraft.field_71440_d);
        // Raw y counts up from the bottom, so it is flipped: raw 100 at 1080 high and 540 scaled
        // gives guiY 50 and y = 540 - 50 - 1 = 489.
        int y = resolution.func_78328_b() - guiY - 1;
        // Cancelling a handled event keeps the click or move from reaching the game.
        if (handlePointer(x, y, event.getButton(), event.isButtonstate())) event.setCanceled(true);
    }

    public static boolean handlePointer(int x, int y, int button, boolean pressed) {
        if (!SyneriaConfig.debugCacheOverlay()) return false;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null) return false;
        // Releasing Alt ends any drag and saves its position, even if the mouse button is still
        // down.
        if (!editModeActive()) {
            finishDrag();
            return false;
        }

        ScaledResolution resolution = new ScaledResolution(minecraft);
        Rectangle bounds = new Rectangle(
                panelX(resolution.func_78326_a()), panelY(resolution.func_78328_b()),
                PANEL_WIDTH, PANEL_HEIGHT);
        if (button == 0 && pressed) {
            // Only the title bar reacts to presses
            if (!bounds.contains(x, y) || y > bounds.y + 22) return false;
            // The rightmost 55 px of the title bar hold the PIN label and toggle pinning; the pin
            // flag is saved at once.
            if (x >= bounds.x + PANEL_WIDTH - 55) {
                SyneriaConfig.setCacheOverlayPinned(!isPinned());
                SyneriaConfig.save();
                dragging = false;
            } else {
                dragging = true;
                dragOffsetX = x - bounds.x;
                dragOffsetY = y - bounds.y;
            }
            return true;
        }
        // A negative button means a move event; while button 0 is held, the panel follows the
        // cursor, clamped to the screen.
        if (dragging && button < 0) {
            if (Mouse.isButtonDown(0)) {
                int nextX = clampX(x - dragOffsetX, resolution.func_78326_a());
                int nextY = clampY(y - dragOffsetY, resolution.func_78328_b());
                SyneriaConfig.setCacheOverlayPosition(nextX, nextY);
                positionDirty = true;
            } else finishDrag();
            return true;
        }
        if (button == 0 && !pressed) {
            boolean alreadyDragging = dragging;
            finishDrag();
            // A release is consumed when it ends a drag or lands on the panel, so clicks on the
            // panel do not fall through.
            return alreadyDragging || bounds.contains(x, y);
        }
        // Any other event is consumed only while a drag is in progress.
        return dragging;
    }

    private static void finishDrag() {
        // Does nothing when there is no drag to end and no unsaved position.
        if (!dragging && !positionDirty) return;
        dragging = false;
        if (positionDirty) {
            SyneriaConfig.save();
            positionDirty = false;
        }
    }




    public static void renderPinned(float partialTicks) {
        // Draws the panel at its stored position whenever it is pinned, whether or not a
        // compositor surface is registered.
        if (!isPinned()) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71466_p == null) return;
        ScaledResolution resolution = new ScaledResolution(minecraft);
        CosmicTextRenderer renderer = FontManager.INSTANCE.getCosmicTextRenderer();
        if (renderer == null || !renderer.isReady()) return;
        draw(minecraft, renderer.cacheVisualState(), resolution.func_78326_a(), resolution.func_78328_b(),
                panelX(resolution.func_78326_a()), panelY(resolution.func_78328_b()));
    }

    private static void draw(Minecraft minecraft,
                             CosmicTextRenderer.CacheVisualState state,
                             int screenWidth,
                             int screenHeight,
                             int forcedX,
                             int forcedY) {
        // Sampling happens inside each draw, so the history advances once per drawn frame; 120
        // samples cover the last 120 draws.
        sample(state);
        // A negative forced coordinate falls back to the default placement; any other value is
        // clamped to the screen.
        int x = forcedX >= 0 ? clampX(forcedX, screenWidth) : Math.max(4, screenWidth / 2 - PANEL_WIDTH / 2);
        int y = forcedY >= 0 ? clampY(forcedY, screenHeight) : Math.max(4, screenHeight - PANEL_HEIGHT - 8);
        float opacity = SyneriaConfig.cacheOverlayOpacity();
        int panel = withOpacity(0xFF1A202B, opacity);
        // The border is 0.12 more opaque than the panel, capped at fully opaque.
        int border = withOpacity(0xFF4C5B70, Math.min(1.0F, opacity + 0.12F));
        // Texture and blend states are recorded here so the final two lines can restore them after
        // drawing.
        boolean textures = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        // Flat coloured quads are drawn without texturing; blending uses source alpha so the panel
        // opacity takes effect.
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        quad(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, panel, panel);
        quad(x, y, x + PANEL_WIDTH, y + 1, border, border);
        quad(x, y + PANEL_HEIGHT - 1, x + PANEL_WIDTH, y + PANEL_HEIGHT, border, border);
        quad(x, y, x + 1, y + PANEL_HEIGHT, border, border);
        quad(x + PANEL_WIDTH - 1, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, border, border);
        drawHistoryGraph(x + 7, y + 35, state);
        GlStateManager.func_179098_w();

        FontRenderer font = minecraft.field_71466_p;
        String title = "NFR cache heap / generations  " + (state.generational ? "YOUNG  ->  OLD" : "SINGLE LRU");
        if (SyneriaConfig.cacheOverlayFps()) title += "  FPS " + Minecraft.func_175610_ah();
        // The title is clipped 52 px short of the panel width to leave room for the PIN label.
        drawClipped(font, title, x + 8, y + 5, PANEL_WIDTH - 52, 0xFFE6ECF3);
        font.func_78276_b("past", x + 73, y + 21, 0xFF8593A6);
        font.func_78276_b("now", x + 326, y + 21, 0xFF8593A6);
        if (state.generational) {
            font.func_78276_b("young", x + 350, y + 21, 0xFF43C7FF);
            font.func_78276_b("old", x + 389, y + 21, 0xFFD084FF);
        }
        font.func_78276_b("adapt", x + 414, y + 21, 0xFFFFB454);
        current(font, "text", state.render, x + 350, y + 43,
                hitRate(state.renderHits, state.renderMisses));
        current(font, "measure", state.measure, x + 350, y + 75,
                hitRate(state.measureHits, state.measureMisses));
        current(font, "char tex", state.characterRender, x + 350, y + 107,
                hitRate(state.characterHits, state.characterMisses));
        // Both character rows show the same hit rate, because only one pair of character hit and
        // miss counters exists.
        current(font, "char width", state.characterMeasure, x + 350, y + 139,
                hitRate(state.characterHits, state.characterMisses));
        CosmicTextRenderer.CacheGeneration async = asyncGeneration(state);
        current(font, "async", async, x + 350, y + 171,
                state.async.completed <= 0L ? 0.0
                        : hitRate(state.async.completed, state.async.dropped),
                " D" + state.async.dropped);
        current(font, "adaptive", adaptiveGeneration(state), x + 350, y + 203,
                adaptiveHitRate(state), " C" + state.adaptiveCompiled);
        font.func_78276_b("PIN", x + PANEL_WIDTH - 34, y + 5, isPinned() ? 0xFF43C7FF : 0xFF9DAABD);

        // Restores the recorded states: texturing was turned back on for text, and blending was
        // forced on for the quads.
        if (!textures) GlStateManager.func_179090_x();
        if (!blend) GlStateManager.func_179084_k();
    }

    private static void sample(CosmicTextRenderer.CacheVisualState state) {
        // The first sample, or a switch between generational and single-LRU mode, clears the
        // history before writing.
        if (!historyInitialized || historyMode != state.generational) {
            historyInitialized = true;
            historyMode = state.generational;
            historyCount = 0;
            historyCursor = 0;
        }
        int cursor = historyCursor;
        // The row indices here must match generation() and the label order in drawHistoryGraph.
        put(0, cursor, state.render);
        put(1, cursor, state.measure);
        put(2, cursor, state.characterRender);
        put(3, cursor, state.characterMeasure);
        put(4, cursor, asyncGeneration(state));
        put(5, cursor, adaptiveGeneration(state));

        // The cursor wraps from 119 back to 0 while the count stops at HISTORY.
        historyCursor = (historyCursor + 1) % HISTORY;
        historyCount = Math.min(HISTORY, historyCount + 1);
    }

    private static void put(int row, int cursor, CosmicTextRenderer.CacheGeneration generation) {
        int offset = row * HISTORY + cursor;
        youngHistory[offset] = generation.young;
        oldHistory[offset] = generation.old;
    }

    private static void drawHistoryGraph(int x, int y, CosmicTextRenderer.CacheVisualState state) {
        int graphX = x + 60;
        int width = 275;
        int rowStride = 28;
        int graphHeight = 22;
        for (int row = 0; row < ROWS; row++) {
            // Each row's background track is drawn and flushed on its own before the shared bar
            // batch begins, because quad uses the same tessellator buffer.
            quad(graphX, y + row * rowStride, graphX + width, y + row * rowStride + graphHeight,
                    withOpacity(0x603C4656, SyneriaConfig.cacheOverlayOpacity()),
                    withOpacity(0x603C4656, SyneriaConfig.cacheOverlayOpacity()));
        }

        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        int visible = Math.max(1, historyCount);
        // Before the buffer fills up, the oldest sample is slot 0; after that, the cursor slot is
        // the oldest, since it is the next to be overwritten.
        int oldest = historyCount < HISTORY ? 0 : historyCursor;
        // Bars share the 275 px width evenly, so a full history of 120 samples gives bars about
        // 2.29 px wide.
        float barWidth = (float) width / visible;
        for (int row = 0; row < ROWS; row++) {
            CosmicTextRenderer.CacheGeneration current = generation(row, state);
            int color = state.generational ? GENERATIONAL_COLORS[row] : SINGLE_COLOR;
            // Every past sample is scaled against the current capacity, with a minimum of 1;
            // samples above it are clamped to the full 22 px.
            int capacity = Math.max(1, current.youngMax + current.oldMax);
            for (int i = 0; i < visible; i++) {
                int sample = (oldest + i) % HISTORY;
                int youngSample = youngHistory[row * HISTORY + sample];
                int oldSample = oldHistory[row * HISTORY + sample];
                int sampleTotal = youngSample + oldSample;
                // For example, a capacity of 200 and a total of 100 gives 22 * 100 / 200 = 11 px.
                int barHeight = Math.min(graphHeight, Math.round((float) (graphHeight * sampleTotal) / capacity));
                if (barHeight <= 0) continue;
                float x0 = graphX + i * barWidth;
                // Trimming 0.5 px from each bar's right edge leaves a thin gap between
                // neighbouring samples.
                float x1 = graphX + (i + 1) * barWidth - 0.5F;
                int yBottom = y + row * rowStride + graphHeight;
                // In single mode, the whole bar counts as young and uses the grey colour; in
                // generational mode, young is capped so that the old part is the remainder.
                int youngHeight = state.generational
                        ? Math.min(barHeight, Math.round((float) (graphHeight * youngSample) / capacity))
                        : barHeight;
                int oldHeight = barHeight - youngHeight;
                if (youngHeight > 0) {
                    // Young is stacked above old, so the old part sits on the baseline.
                    bar(buffer, x0, yBottom - youngHeight - oldHeight, x1,
                            yBottom - oldHeight, color);
                }
                if (oldHeight > 0) {
                    // The old part is the row colour blended 16% toward white, which tells it
                    // apart from young.
                    int oldColor = state.generational ? Arc3DApi.lerpArgb(color, 0xFFFFFFFF, 0.16F) : color;
                    bar(buffer, x0, yBottom - oldHeight, x1, yBottom, oldColor);
                }
            }
        }
        // All bars for all rows go out in this single draw call.
        Tessellator.func_178181_a().func_78381_a();

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null) {
            // The row labels are text, so texturing goes back on before them.
            GlStateManager.func_179098_w();
            FontRenderer font = minecraft.field_71466_p;
            font.func_78276_b("text", x, y + 7, 0xFFD4DCE8);
            font.func_78276_b("measure", x, y + 35, 0xFFD4DCE8);
            font.func_78276_b("char tex", x, y + 63, 0xFFD4DCE8);
            font.func_78276_b("char width", x, y + 91, 0xFFD4DCE8);
            font.func_78276_b("async", x, y + 119, 0xFFD4DCE8);
            font.func_78276_b("adaptive", x, y + 147, 0xFFFFD08A);
        }
    }

    private static CosmicTextRenderer.CacheGeneration generation(int row, CosmicTextRenderer.CacheVisualState state) {
        return switch (row) {
            case 0 -> state.render;
            case 1 -> state.measure;
            case 2 -> state.characterRender;
            case 3 -> state.characterMeasure;
            case 4 -> asyncGeneration(state);
            // Rows beyond 4 fall through to the adaptive generation.
            default -> adaptiveGeneration(state);
        };
    }

    private static CosmicTextRenderer.CacheGeneration asyncGeneration(CosmicTextRenderer.CacheVisualState state) {
        CosmicTextRenderer.CacheVisualState.AsyncState async = state.async;
        // Queued plus running jobs count as young and ready results as old, with both maxima set
        // to the async capacity (at least 1).
        return new CosmicTextRenderer.CacheGeneration(async.queued + async.running, async.ready,
                Math.max(1, async.capacity), Math.max(1, async.capacity));
    }

    private static CosmicTextRenderer.CacheGeneration adaptiveGeneration(CosmicTextRenderer.CacheVisualState state) {
        // The compiled count is capped at the entry count so the uncompiled remainder cannot go
        // negative.
        int compiled = Math.min(state.adaptiveEntries, state.adaptiveCompiledEntries);
        return new CosmicTextRenderer.CacheGeneration(Math.max(0, state.adaptiveEntries - compiled),
                compiled, ADAPTIVE_MAX_ENTRIES, ADAPTIVE_MAX_ENTRIES);
    }

    private static double adaptiveHitRate(CosmicTextRenderer.CacheVisualState state) {
        long total = state.adaptiveHits + state.adaptiveRejected;
        // A hit rate of hits over hits plus rejections; it is 0 when neither has happened.
        return total <= 0L ? 0.0 : (double) state.adaptiveHits / total;
    }

    private static void current(FontRenderer font, String label,
                                CosmicTextRenderer.CacheGeneration generation,
                                int x, int y, double hitRate) {
        current(font, label, generation, x, y, hitRate, "");
    }

    private static void current(FontRenderer font, String label,
                                CosmicTextRenderer.CacheGeneration generation,
                                int x, int y, double hitRate, String suffix) {
        // The young part is shown only when it has a capacity and a nonzero count, so an empty
        // young generation shows only "O old/oldMax".
        String values = generation.youngMax > 0 && generation.young > 0
                ? "Y " + generation.young + "/" + generation.youngMax
                + " O " + generation.old + "/" + generation.oldMax
                : "O " + generation.old + "/" + generation.oldMax;
        font.func_78276_b(label, x, y, 0xFFB8C4D4);
        // The values line is clipped to 182 px, so a long suffix is cut from the end rather than
        // overflowing the panel.
        drawClipped(font, values + "  " + percent(hitRate) + suffix, x, y + 11, 182, 0xFF9DAABD);
    }

    private static double hitRate(long hits, long misses) {
        long total = hits + misses;
        // Returns 0 instead of NaN when there are no lookups.
        return total <= 0L ? 0.0 : (double) hits / total;
    }

    private static String percent(double hitRate) {
        // Locale.ROOT keeps the decimal point a dot; 0.8765 formats as "87.7%", and values outside
        // 0..1 are clamped first.
        return String.format(Locale.ROOT, "%.1f%%", Math.max(0.0, Math.min(1.0, hitRate)) * 100.0);
    }

    private static void drawClipped(FontRenderer font, String text, int x, int y, int maxWidth, int color) {
        if (text == null || maxWidth <= 0) return;
        String clipped = text;
        // Drops one trailing character at a time until the text fits, but always keeps at least
        // one character.
        while (clipped.length() > 1 && font.func_78256_a(clipped) > maxWidth) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        font.func_175063_a(clipped, x, y, color);
    }

    private static int withOpacity(int color, float opacity) {
        // Only the alpha channel is scaled: 0xFF1A202B at opacity 0.5 gives alpha round(127.5) =
        // 128, so the result is 0x801A202B.
        int alpha = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * opacity)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static int clampX(int x, int screenWidth) {
        // Keeps a 4 px margin on each side; on a 960-wide screen x ranges from 4 to 416, and
        // screens narrower than 548 pin it at 4.
        return Math.max(4, Math.min(Math.max(4, screenWidth - PANEL_WIDTH - 4), x));
    }

    private static int clampY(int y, int screenHeight) {
        return Math.max(4, Math.min(Math.max(4, screenHeight - PANEL_HEIGHT - 4), y));
    }

    /**
     * Adds a quad's four vertices to a buffer that the caller has already begun and will draw,
     * going top-left, bottom-left, bottom-right, top-right.
     */
    private static void bar(BufferBuilder buffer, float x0, float y0, float x1, float y1, int color) {
        vertex(buffer, x0, y0, color);
        vertex(buffer, x0, y1, color);
        vertex(buffer, x1, y1, color);
        vertex(buffer, x1, y0, color);
    }

    /**
     * Draws one quad in its own begin and draw, with left and right colours giving a horizontal
     * gradient; empty or inverted rectangles are skipped.
     */
    private static void quad(float x0, float y0, float x1, float y1, int leftColor, int rightColor) {
        if (x1 <= x0 || y1 <= y0) return;
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        vertex(buffer, x0, y0, leftColor);
        vertex(buffer, x0, y1, leftColor);
        vertex(buffer, x1, y1, rightColor);
        vertex(buffer, x1, y0, rightColor);
        Tessellator.func_178181_a().func_78381_a();
    }

    private static void vertex(BufferBuilder buffer, float x, float y, int argb) {
        // Each vertex gets a position with z = 0 and a colour split into its 0–255 channels.
        buffer.func_181662_b(x, y, 0.0D).func_181669_b(Color.red(argb), Color.green(argb), Color.blue(argb), Color.alpha(argb)).func_181675_d();
    }
}
