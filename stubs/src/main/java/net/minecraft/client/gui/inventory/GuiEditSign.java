package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.tileentity.TileEntitySign;

/**
 * Stand-in for Minecraft's sign editor screen: the sign and the line being edited, public as a
 * mod's access transformer makes them.
 */
public class GuiEditSign extends GuiScreen {
    public final TileEntitySign field_146848_f;
    public int field_146851_h;

    public GuiEditSign(TileEntitySign sign) {
        this.field_146848_f = sign;
    }
}
