package com.cleanroommc.modularui.theme;

/** Stand-in for ModularUI's WidgetThemeEntry: the theme a widget draws with (the stand-in has one). */
public class WidgetThemeEntry<T> {
}
