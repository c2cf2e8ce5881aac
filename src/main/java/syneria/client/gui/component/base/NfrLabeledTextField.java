/*
 * Widget that draws a label with a text field 14 units below it, and forwards presses and keys to
 * that field. Presses are shifted into the field's own coordinates first, while keys are passed on
 * unchanged whether or not a press came first.
 */
package syneria.client.gui.component.base;

import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

import net.minecraft.client.Minecraft;

/**
 * A text field with its label above it; a press anywhere on it focuses the field.
 */
public final class NfrLabeledTextField extends Widget<NfrLabeledTextField> implements Interactable {
    private static final int FIELD_TOP = 14;
    private static final int FIELD_HEIGHT = 20;

    private final String label;
    private final TextFieldWidget field;

    public NfrLabeledTextField(String label, TextFieldWidget field) {
        this.label = label;
        this.field = field;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        Platform.setupDrawFont();
        Minecraft.func_71410_x().field_71466_p.func_78276_b(label, 4, 3, 0xFFB8C4D4);
        // The field is inset 4 units on each side and never narrower than 40, even in a tight
        // cell.
        NfrWidgets.draw(field, 4, FIELD_TOP, Math.max(40, getArea().w() - 8), FIELD_HEIGHT, context, widgetTheme);
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        // Subtracting the field's drawing offset gives a field-local point, which NfrWidgets.press
        // sets on the field's context before pressing.
        return NfrWidgets.press(field, getContext().getMouseX() - 4, getContext().getMouseY() - FIELD_TOP, mouseButton);
    }

    @Override
    public Result onKeyPressed(char typedChar, int keyCode) {
        return field.onKeyPressed(typedChar, keyCode);
    }
}
