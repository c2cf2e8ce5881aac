/*
 * Base for settings pages: a vertical stack of sections. Section heights are recomputed from the
 * current width on every draw, press and contentHeight call, so a resize needs no separate
 * relayout. Subclasses pass their sections to the constructor in top-to-bottom order. The page
 * remembers the section pressed last and sends it keyboard input.
 */
package syneria.client.gui.views;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.widget.Widget;

import java.util.List;
import java.util.function.IntUnaryOperator;

import syneria.client.gui.component.base.NfrWidgets;

/**
 * A settings page: a column of sections, each as wide as the page and as high as its height
 * function gives for that width. Presses go to the section under the pointer, keys to the section
 * pressed last.
 */
public abstract class NfrContentView<T extends NfrContentView<T>> extends Widget<T> implements Interactable {
    private final List<Section> sections;
    private IWidget focused;

    protected NfrContentView(Section... sections) {
        this.sections = List.of(sections);
    }

    /**
     * The height function receives the page width and returns the section's height in GUI units.
     */
    protected static Section section(IWidget widget, IntUnaryOperator height) {
        return new Section(widget, height);
    }

    /** The column's height at the page's width. */
    public int contentHeight() {
        int height = 0;
        for (Section section : sections) {
            height += section.height.applyAsInt(getArea().w());
        }
        return height;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        int width = getArea().w();
        int top = 0;
        for (Section section : sections) {
            int height = section.height.applyAsInt(width);
            NfrWidgets.draw(section.widget, 0, top, width, height, context, widgetTheme);
            top += height;
        }
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        int y = getContext().getMouseY();
        int top = 0;
        focused = null;
        for (Section section : sections) {
            int height = section.height.applyAsInt(getArea().w());
            // Pointer y is in page coordinates, so section tops accumulate the same way draw does:
            // with heights 22 and 40, y 30 lands in the second section at local y 8.
            if (y >= top && y < top + height) {
                focused = section.widget;
                return NfrWidgets.press(section.widget, getContext().getMouseX(), y - top, mouseButton);
            }
            top += height;
        }
        return Result.IGNORE;
    }

    @Override
    public Result onKeyPressed(char typedChar, int keyCode) {
        return NfrWidgets.key(focused, typedChar, keyCode);
    }

    /**
     * A widget paired with its width-to-height function.
     */
    protected record Section(IWidget widget, IntUnaryOperator height) {
    }
}
