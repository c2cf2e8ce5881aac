package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.widget.sizer.Area;

/** Stand-in for ModularUI's IWidget: a drawable box. */
public interface IWidget {
    Area getArea();

    /** The pointer in this widget's coordinates, set by its parent before a press. */
    ModularGuiContext getContext();

    /** Draws in the widget's own coordinates, its top-left at 0, 0. */
    void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme);
}
