package net.minecraft.client.settings;

/** Stand-in for Minecraft's GameSettings: the debug screen flag and the GUI scale. */
public class GameSettings {
    public boolean field_74330_P;
    public int field_74335_Z;
}
