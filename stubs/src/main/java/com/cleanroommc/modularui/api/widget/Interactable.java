package com.cleanroommc.modularui.api.widget;

/** Stand-in for ModularUI's Interactable: a widget that takes pointer presses and keys. */
public interface Interactable {
    enum Result {
        IGNORE, ACCEPT, STOP, SUCCESS
    }

    default Result onMousePressed(int mouseButton) {
        return Result.IGNORE;
    }

    default Result onKeyPressed(char typedChar, int keyCode) {
        return Result.IGNORE;
    }
}
