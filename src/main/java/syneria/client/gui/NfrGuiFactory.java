/*
 * Forge mod-list GUI factory. It reports that a config screen exists and builds a fresh settings
 * screen with the calling screen as its parent, so Escape returns there.
 */
package syneria.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.IModGuiFactory;

/**
 * Opens the mod's settings screen from the mod list.
 */
public final class NfrGuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft minecraft) {
    }

    @Override
    public boolean hasConfigGui() {
        return true;
    }

    @Override
    public GuiScreen createConfigGui(GuiScreen parentScreen) {
        return new NfrSettingsScreen(parentScreen);
    }
}
