package com.cleanroommc.modularui.widget.sizer;

import java.awt.Rectangle;

/** Stand-in for ModularUI's Area: a widget's box. */
public class Area extends Rectangle {
    public int w() { return width; }
    public int h() { return height; }
}
