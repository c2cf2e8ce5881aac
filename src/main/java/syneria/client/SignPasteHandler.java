/*
 * Listens for keyboard events on the sign editing screen before the screen handles them. On a
 * key-down that passes the paste check, it lays out the edited line's text together with the
 * pasted text over that line and the lines below it. It then cancels the event so the editor does
 * not handle the same key again.
 */
package syneria.client;

import java.util.List;

import syneria.core.font.linebreak.SignPasteLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;

/**
 * Pastes the clipboard into the sign editor on Ctrl+V, laid out over the edited line and the lines
 * below it.
 */
public final class SignPasteHandler {
    @SubscribeEvent
    public void onKey(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        if (!(event.getGui() instanceof GuiEditSign editor) || !Keyboard.getEventKeyState()
                || !GuiScreen.func_175277_d(Keyboard.getEventKey())) {
            return;
        }
        TileEntitySign sign = editor.field_146848_f;
        int line = editor.field_146851_h;
        // The line limit is LINE_COUNT minus the edited line, so writing each returned line from
        // that line onward stays inside the sign's line array when layout keeps to the limit.
        List<String> lines = SignPasteLayout.layout(Minecraft.func_71410_x().field_71466_p,
                sign.field_145915_a[line].func_150260_c(), GuiScreen.func_146277_j(),
                SignPasteLayout.LINE_WIDTH, SignPasteLayout.LINE_COUNT - line);
        for (int i = 0; i < lines.size(); i++) {
            sign.field_145915_a[line + i] = new TextComponentString(lines.get(i));
        }
        event.setCanceled(true);
    }
}
