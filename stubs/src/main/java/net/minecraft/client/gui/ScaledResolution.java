package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's ScaledResolution: the GUI scale vanilla picks for the window. */
public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft minecraft) {
        int limit = minecraft.field_71474_y.field_74335_Z == 0 ? 1000 : minecraft.field_71474_y.field_74335_Z;
        int scale = 1;
        while (scale < limit && minecraft.field_71443_c / (scale + 1) >= 320
                && minecraft.field_71440_d / (scale + 1) >= 240) {
            scale++;
        }
        // Vanilla lowers an odd scale above 1 when the unicode font is in use; this never does.
        this.scaleFactor = scale;
        this.scaledWidth = (int) Math.ceil(minecraft.field_71443_c / (double) scale);
        this.scaledHeight = (int) Math.ceil(minecraft.field_71440_d / (double) scale);
    }

    public int func_78326_a() { return scaledWidth; }
    public int func_78328_b() { return scaledHeight; }
    public int func_78325_e() { return scaleFactor; }
}
