package net.minecraft.util.text;

/** Stand-in for Minecraft's ITextComponent: its plain text. */
public interface ITextComponent {
    String func_150260_c();
}
