/*
 * Non-interactive widget that draws a title at the top left. Under it runs a cyan rule of the
 * given thickness, ending 3 units above the bottom edge and inset 4 units from each side.
 */
package syneria.client.gui.component.base;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/**
 * A section title over a rule of the given thickness.
 */
public final class NfrSectionDivider extends Widget<NfrSectionDivider> {
    private final String title;
    private final int thickness;

    public NfrSectionDivider(String title, int thickness) {
        this.title = title;
        this.thickness = thickness;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        Platform.setupDrawFont();
        Minecraft.func_71410_x().field_71466_p.func_78276_b(title, 4, 4, 0xFFE6ECF3);
        int bottom = getArea().h() - 3;
        // The right edge is at least 8, so a very narrow area still shows a short rule.
        Gui.func_73734_a(4, bottom - thickness, Math.max(8, getArea().w() - 4), bottom, 0xFF00AEB8);
    }
}
