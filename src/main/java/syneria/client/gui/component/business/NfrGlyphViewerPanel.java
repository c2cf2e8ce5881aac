/*
 * Shows a page of up to 32 code points from a chosen Unicode range as an 8 by 4 grid of glyphs
 * with hex labels, and lets a left click select one. The range comes from the text fields, the
 * presets or setRange. Each of these resets the page to the range start and clears the selection.
 * Paging and cell lookup step over surrogates 0xD800..0xDFFF, and draw and onMousePressed both map
 * cells to code points through codePointAtPage with the same grid geometry. Glyphs are drawn
 * through ModernTextApi when it works, and otherwise with the vanilla font.
 */
package syneria.client.gui.component.business;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import java.util.Locale;

import syneria.api.text.ModernTextApi;
import syneria.api.text.ModernTextLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.resources.I18n;

public final class NfrGlyphViewerPanel extends Widget<NfrGlyphViewerPanel>
        implements ILayoutWidget, Interactable {

    private static final int COLUMNS = 8;
    private static final int ROWS = 4;
    private static final int PAGE_SIZE = COLUMNS * ROWS;
    private static final int CELL_HEIGHT = 58;
    private static final float GLYPH_SIZE = 22.0f;

    /**
     * Inclusive bounds, kept within 0..0x10FFFF with rangeStart <= rangeEnd.
     */
    private int rangeStart = 0x0020;
    private int rangeEnd = 0x007E;
    private int pageStart = rangeStart;
    /**
     * -1 means no cell is selected.
     */
    private int selectedCodePoint = -1;
    /**
     * Field texts exactly as typed; they are kept even when they don't parse.
     */
    private String startText = "U+0020";
    private String endText = "U+007E";
    private String status = "-";

    public int preferredHeight() {
        return 286;
    }

    public String startText() {
        return startText;
    }

    public String endText() {
        return endText;
    }

    /**
     * Stores the text even when it can't be parsed; only a parsable value changes the range. If
     * the other field doesn't parse, the current rangeEnd is used in its place. Unlike setRange,
     * this leaves the typed texts untouched.
     */
    public void setStartText(String value) {
        this.startText = value == null ? "" : value;
        Integer parsed = parseCodePoint(this.startText);
        if (parsed != null) {
            Integer end = parseCodePoint(this.endText);
            updateParsedRange(parsed, end != null ? end : rangeEnd);
        }
    }

    public void setEndText(String value) {
        this.endText = value == null ? "" : value;
        Integer parsed = parseCodePoint(this.endText);
        if (parsed != null) {
            Integer start = parseCodePoint(this.startText);
            updateParsedRange(start != null ? start : rangeStart, parsed);
        }
    }

    /**
     * Clamps, orders and rewrites both texts in U+XXXX form. For example, setRange(0x7E, 0x20)
     * gives U+0020..U+007E.
     */
    public void setRange(int start, int end) {
        int safeStart = clampCodePoint(start);
        int safeEnd = clampCodePoint(end);
        if (safeEnd < safeStart) {
            int swap = safeStart;
            safeStart = safeEnd;
            safeEnd = swap;
        }
        this.rangeStart = safeStart;
        this.rangeEnd = safeEnd;
        this.pageStart = this.rangeStart;
        this.selectedCodePoint = -1;
        this.startText = formatCodePoint(this.rangeStart);
        this.endText = formatCodePoint(this.rangeEnd);
        this.status = "-";
    }

    private void updateParsedRange(int start, int end) {
        int safeStart = clampCodePoint(start);
        int safeEnd = clampCodePoint(end);
        if (safeEnd < safeStart) {
            int swap = safeStart;
            safeStart = safeEnd;
            safeEnd = swap;
        }
        this.rangeStart = safeStart;
        this.rangeEnd = safeEnd;
        this.pageStart = this.rangeStart;
        this.selectedCodePoint = -1;
        this.status = "-";
    }

    public int rangeStart() {
        return rangeStart;
    }

    public int rangeEnd() {
        return rangeEnd;
    }

    public void presetAscii() {
        setRange(0x0020, 0x007E);
    }

    public void presetLatin() {
        setRange(0x0020, 0x00FF);
    }

    public void presetCjkPunctuation() {
        setRange(0x3000, 0x303F);
    }

    public void presetCjk() {
        setRange(0x4E00, 0x9FFF);
    }

    /**
     * Moves back 32 but never below rangeStart, then steps down out of any surrogate. For example,
     * pageStart 0xE010 gives 0xDFF0, which then becomes 0xD7FF.
     */
    public void previousPage() {
        this.pageStart = previousValidCodePoint(Math.max(rangeStart, pageStart - PAGE_SIZE));
    }

    /**
     * Moves forward 32 code point values rather than 32 cells, then steps past surrogates. The
     * page stays put if the next one would start beyond rangeEnd.
     */
    public void nextPage() {
        int next = nextValidCodePoint(pageStart + PAGE_SIZE);
        if (next <= rangeEnd) {
            this.pageStart = next;
        }
    }

    public int pageStart() {
        return pageStart;
    }

    /**
     * A null or empty value is shown as "-".
     */
    public void status(String value) {
        this.status = value == null || value.isEmpty() ? "-" : value;
    }

    @Override
    public boolean layoutWidgets() {
        return true;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        super.draw(context, widgetTheme);
        int width = Math.max(300, getArea().w());
        int height = Math.max(preferredHeight(), getArea().h());
        int right = Math.max(8, width - 4);
        Gui.func_73734_a(4, 4, right, height - 4, 0x66131A24);
        Gui.func_73734_a(4, 4, right, 6, 0xFF00AEB8);
        Platform.setupDrawFont();
        Minecraft minecraft = Minecraft.func_71410_x();
        FontRenderer font = minecraft.field_71466_p;
        font.func_78276_b(I18n.func_135052_a("syneria.gui.cache.glyph_viewer"),
                10, 10, 0xFFE6ECF3);
        String range = String.format(Locale.ROOT, "%s - %s   %s: %d..%d",
                startText, endText,
                I18n.func_135052_a("syneria.gui.cache.page"),
                pageStart, rangeEnd);
        font.func_78276_b(trim(font, range, width - 20), 10, 27, 0xFFD4DCE8);

        int gridTop = 45;
        int gridWidth = Math.max(240, width - 20);
        // At the minimum width of 300, gridWidth is 280 and 280 / 8 = 35, which is raised to 42
        // per cell.
        int cellWidth = Math.max(42, gridWidth / COLUMNS);
        for (int index = 0; index < PAGE_SIZE; index++) {
            int codePoint = codePointAtPage(index);
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            int left = 10 + column * cellWidth;
            int top = gridTop + row * CELL_HEIGHT;
            Gui.func_73734_a(left, top, left + cellWidth - 2, top + CELL_HEIGHT - 2,
                    codePoint < 0 ? 0x22131A24 : codePoint == selectedCodePoint
                            ? 0xAA31556B : 0x66303D4D);
            // Cells past rangeEnd keep only their faint background, with no glyph or label.
            if (codePoint < 0) {
                continue;
            }
            String glyph = new String(Character.toChars(codePoint));
            drawGlyph(minecraft, glyph, left, top, cellWidth - 2);
            String label = String.format(Locale.ROOT, "U+%04X", codePoint);
            font.func_78276_b(label, left + 3, top + CELL_HEIGHT - 15, 0xFF9DAABD);
        }

        font.func_78276_b(trim(font, status, width - 20), 10, gridTop + ROWS * CELL_HEIGHT + 3,
                0xFF8FE3CF);
    }

    private void drawGlyph(Minecraft minecraft, String glyph, int left, int top, int cellWidth) {
        if (ModernTextApi.isAvailable()) {
            try {
                ModernTextLayout layout = ModernTextApi.layout(glyph, GLYPH_SIZE, 0xffffffff);
                // Centres the glyph by its layout advance but keeps it at least 3 pixels from the
                // cell's left edge.
                float x = left + Math.max(3, (cellWidth - layout.advance()) * 0.5f);
                layout.draw(x, top + 10);
                return;
            } catch (RuntimeException ignored) {
                // Fall back to the vanilla font renderer below.
            }
        }
        minecraft.field_71466_p.func_78276_b(glyph, left + 8, top + 13, 0xffffffff);
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        if (mouseButton != 0) {
            return Result.IGNORE;
        }
        int mouseX = getContext().getMouseX();
        int mouseY = getContext().getMouseY();
        int width = Math.max(300, getArea().w());
        // Uses the same geometry as draw, with the grid at x = 10 and y = 45, so a click hits the
        // cell that is drawn under the cursor.
        int cellWidth = Math.max(42, Math.max(240, width - 20) / COLUMNS);
        // floorDiv keeps clicks above or left of the grid at -1, outside it.
        int column = Math.floorDiv(mouseX - 10, cellWidth);
        int row = Math.floorDiv(mouseY - 45, CELL_HEIGHT);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) {
            return Result.IGNORE;
        }
        int index = row * COLUMNS + column;
        int codePoint = codePointAtPage(index);
        if (codePoint < 0) {
            return Result.IGNORE;
        }
        selectedCodePoint = codePoint;
        status = String.format(Locale.ROOT, "U+%04X  %s", codePoint,
                new String(Character.toChars(codePoint)));
        return Result.SUCCESS;
    }

    /**
     * Counts index valid code points forward from pageStart, with index 0 being pageStart itself,
     * and returns -1 past rangeEnd. For example, pageStart 0xD7F0 with index 16 reaches 0xD7FF at
     * index 15 and then jumps to 0xE000.
     */
    private int codePointAtPage(int index) {
        int value = pageStart;
        for (int remaining = index; remaining > 0 && value <= rangeEnd; remaining--) {
            value = nextValidCodePoint(value + 1);
        }
        return value <= rangeEnd ? value : -1;
    }

    /**
     * Raises negatives to 0 and moves up past surrogates. The result can be above 0x10FFFF, which
     * callers then treat as beyond rangeEnd.
     */
    private int nextValidCodePoint(int value) {
        int result = Math.max(0, value);
        while (result <= 0x10FFFF && result >= 0xD800 && result <= 0xDFFF) {
            result++;
        }
        return result;
    }

    /**
     * Moves down past surrogates, and the result never drops below 0.
     */
    private int previousValidCodePoint(int value) {
        int result = Math.min(0x10FFFF, value);
        while (result >= 0xD800 && result <= 0xDFFF) {
            result--;
        }
        return Math.max(0, result);
    }

    private static int clampCodePoint(int value) {
        return Math.max(0, Math.min(0x10FFFF, value));
    }

    /**
     * Accepts "U+4E00", "0x4e00", bare hex containing a letter a-f, or decimal. For example,
     * "4e00" reads as 0x4E00 but "4000" reads as decimal 4000. Empty or unparsable text gives
     * null, and parsed values are clamped, so "-5" becomes 0.
     */
    private static Integer parseCodePoint(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return null;
        }
        int radix = 10;
        if (value.startsWith("u+")) {
            value = value.substring(2);
            radix = 16;
        } else if (value.startsWith("0x")) {
            value = value.substring(2);
            radix = 16;
        } else if (value.matches(".*[a-f].*")) {
            radix = 16;
        }
        try {
            return clampCodePoint(Integer.parseInt(value, radix));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String formatCodePoint(int value) {
        return String.format(Locale.ROOT, "U+%04X", value);
    }

    /**
     * Cuts the text to fit within width pixels, using a width of at least 1 and showing "-" for
     * null.
     */
    private static String trim(FontRenderer font, String value, int width) {
        return font.func_78269_a(value == null ? "-" : value, Math.max(1, width));
    }
}
