/*
 * Container that lays same-size cells out in a grid. When wrapping, it derives the column count
 * from its width; otherwise it puts every cell on one row. Drawing, height and hit testing all use
 * the same pitch of cell size plus gap. The cell last pressed keeps key input until the next
 * press.
 */
package syneria.client.gui.component.base;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of one size in rows, left to right; with wrap they go on to a new row where the width ends,
 * without it they stay on one row.
 */
public final class NfrOptionsGrid extends Widget<NfrOptionsGrid> implements Interactable {
    private final int cellWidth;
    private final int cellHeight;
    private final int gap;
    private final boolean wrap;
    private final List<IWidget> cells = new ArrayList<>();
    private IWidget focused;

    public NfrOptionsGrid(int cellWidth, int cellHeight, int gap, boolean wrap) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.gap = gap;
        this.wrap = wrap;
    }

    public NfrOptionsGrid add(IWidget cell) {
        cells.add(cell);
        return this;
    }

    private int columns(int width) {
        // With wrap, width 260, cell 120 and gap 8 give 268 / 128 = 2 columns; the added gap
        // allows for the last column having none after it. Without wrap an empty grid still
        // reports one column, so no division is by zero.
        return wrap ? Math.max(1, (width + gap) / (cellWidth + gap)) : Math.max(1, cells.size());
    }

    /** The grid's height at a width. */
    public int heightFor(int width) {
        int rows = (cells.size() + columns(width) - 1) / columns(width);
        // Five cells in two columns make three rows, so 24 high cells give 3 * 32 - 8 = 88; no
        // cells give 0.
        return Math.max(0, rows * (cellHeight + gap) - gap);
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        int columns = columns(getArea().w());
        for (int index = 0; index < cells.size(); index++) {
            NfrWidgets.draw(cells.get(index), index % columns * (cellWidth + gap), index / columns * (cellHeight + gap),
                    cellWidth, cellHeight, context, widgetTheme);
        }
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        int x = getContext().getMouseX();
        int y = getContext().getMouseY();
        int columns = columns(getArea().w());
        int column = x / (cellWidth + gap);
        int index = y / (cellHeight + gap) * columns + column;
        // Focus is cleared before the checks, so a press in a gap or past the last cell leaves no
        // cell to receive keys.
        focused = null;
        if (x < 0 || y < 0 || column >= columns || x % (cellWidth + gap) >= cellWidth
                || y % (cellHeight + gap) >= cellHeight || index >= cells.size()) {
            return Result.IGNORE;
        }
        focused = cells.get(index);
        return NfrWidgets.press(focused, x % (cellWidth + gap), y % (cellHeight + gap), mouseButton);
    }

    @Override
    public Result onKeyPressed(char typedChar, int keyCode) {
        return NfrWidgets.key(focused, typedChar, keyCode);
    }
}
