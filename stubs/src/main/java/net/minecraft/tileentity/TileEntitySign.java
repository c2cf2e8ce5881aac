package net.minecraft.tileentity;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** Stand-in for Minecraft's sign block entity: its four lines of text. */
public class TileEntitySign {
    /**
     * Unlike Minecraft's, this sign extends no TileEntity.
     */
    public final ITextComponent[] field_145915_a = {
            new TextComponentString(""), new TextComponentString(""),
            new TextComponentString(""), new TextComponentString("")
    };
}
