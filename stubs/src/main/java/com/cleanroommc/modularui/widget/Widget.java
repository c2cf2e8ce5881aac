package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.widget.sizer.Area;

/** Stand-in for ModularUI's Widget: a box with a size, drawn by its subclass. */
public class Widget<W extends Widget<W>> implements IWidget {
    private final Area area = new Area();
    private final ModularGuiContext context = new ModularGuiContext();

    @SuppressWarnings("unchecked")
    public W size(int width, int height) {
        area.setSize(width, height);
        return (W) this;
    }

    @Override
    public Area getArea() {
        return area;
    }

    @Override
    public ModularGuiContext getContext() {
        // Each widget here owns its own context, while ModularUI hands widgets their screen's
        // shared one.
        return context;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
    }
}
