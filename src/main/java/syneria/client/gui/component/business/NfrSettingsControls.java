/*
 * Factory for the settings views' clickable controls. Each action call translates its lang key
 * once and wraps the label and the action in a private button widget sized to the requested cell.
 */
package syneria.client.gui.component.business;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.resources.I18n;

/**
 * Makes the settings screens' controls.
 */
public final class NfrSettingsControls {
    /** A button labelled by its lang key that runs the action on a left press. */
    public IWidget action(String langKey, int width, int height, Runnable action) {
        return new ActionButton(I18n.func_135052_a(langKey), action).size(width, height);
    }

    private static final class ActionButton extends Widget<ActionButton> implements Interactable {
        private final String label;
        private final Runnable action;

        private ActionButton(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }

        @Override
        public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
            int width = getArea().w();
            int height = getArea().h();
            Gui.func_73734_a(0, 0, width, height, 0xFF3C4656);
            // A 1 unit border comes from filling the outer box and then a darker inner box over
            // it.
            Gui.func_73734_a(1, 1, width - 1, height - 1, 0xFF263040);
            Platform.setupDrawFont();
            FontRenderer font = Minecraft.func_71410_x().field_71466_p;
            // The text is centred horizontally from its measured width and vertically for an 8
            // unit line, so a 24 high button puts it at y 8.
            String text = font.func_78269_a(label, width - 6);
            font.func_78276_b(text, (width - font.func_78256_a(text)) / 2, (height - 8) / 2, 0xFFE6ECF3);
        }

        @Override
        public Result onMousePressed(int mouseButton) {
            // Only button 0 runs the action; any other button is ignored.
            if (mouseButton != 0) {
                return Result.IGNORE;
            }
            action.run();
            return Result.SUCCESS;
        }
    }
}
