/*
 * Static helpers that the grid, the page column and the labelled field use to place children. draw
 * sets the child's area and translates GL so the child draws at its own origin. press hands it a
 * local pointer position. key forwards to whichever child was pressed last.
 */
package syneria.client.gui.component.base;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;

import org.lwjgl.opengl.GL11;

/**
 * What the containers share: drawing a child in its own box, and handing it a press at a point of
 * that box.
 */
public final class NfrWidgets {
    private NfrWidgets() {
    }

    public static void draw(IWidget child, int x, int y, int width, int height,
                            ModularGuiContext context, WidgetThemeEntry<?> theme) {
        // Bounds are set before drawing so the child reads its current size; the position stored
        // here matches the translation below.
        child.getArea().setBounds(x, y, width, height);
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0.0F);
        try {
            child.draw(context, theme);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Presses the child at x, y of its box; IGNORE when it takes no input. */
    public static Interactable.Result press(IWidget child, int x, int y, int mouseButton) {
        // Also covers a null child, since instanceof is false for null.
        if (!(child instanceof Interactable interactable)) {
            return Interactable.Result.IGNORE;
        }
        child.getContext().setMouse(x, y);
        return interactable.onMousePressed(mouseButton);
    }

    /** Hands a key to the child last pressed; IGNORE when there is none. */
    public static Interactable.Result key(IWidget focused, char typedChar, int keyCode) {
        return focused instanceof Interactable interactable
                ? interactable.onKeyPressed(typedChar, keyCode) : Interactable.Result.IGNORE;
    }
}
