package com.cleanroommc.modularui.api.layout;

/** Stand-in for ModularUI's ILayoutWidget: a widget that lays out its own content. */
public interface ILayoutWidget {
    boolean layoutWidgets();
}
