package net.minecraftforge.fml.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** Stand-in for Forge's IModGuiFactory: the mod's config screen, named by @Mod(guiFactory). */
public interface IModGuiFactory {
    void initialize(Minecraft minecraft);

    boolean hasConfigGui();

    GuiScreen createConfigGui(GuiScreen parentScreen);
}
