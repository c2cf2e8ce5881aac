package com.cleanroommc.modularui.screen.viewport;

/** Stand-in for ModularUI's ModularGuiContext: the pointer in the current widget's coordinates. */
public class ModularGuiContext {
    private int mouseX;
    private int mouseY;

    public int getMouseX() { return mouseX; }
    public int getMouseY() { return mouseY; }

    public void setMouse(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }
}
