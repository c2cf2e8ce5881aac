/*
 * Checks that Ctrl+V in a sign editor pastes the system clipboard from the edited line downwards.
 * This is tried once with protocolWrap.sign on and once with it off, in the same client. With
 * wrapping, a line too wide for the sign spills onto the next one. Without it, each clipboard line
 * fills one sign line.
 */
package syneria.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.client.main.Main;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.text.TextComponentString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.ClientSupport;
import syneria.core.config.SyneriaConfig;

class SignPasteHandlerTest {
    @TempDir
    Path gameDir;

    @Test
    void ctrlVPastesTheClipboardFromTheEditedLineWithAndWithoutWrapping() throws Exception {
        Minecraft minecraft = ClientSupport.start(gameDir, "protocolWrap.sign=true");
        String clipboard = "alpha beta gamma delta\nsecond\nthird";
        // Blocks of 6 per char and 4 per space: "Hi alpha beta gamma" is 108 wide, past 90.
        String[] wrapped = paste(minecraft, clipboard);
        assertEquals("Hi alpha beta", wrapped[1]);
        assertEquals("gamma delta", wrapped[2]);
        assertEquals("second", wrapped[3]);

        File settings = gameDir.resolve("config/syneria.properties").toFile();
        Files.writeString(settings.toPath(), "protocolWrap.sign=false");
        SyneriaConfig.load(settings);
        String[] lines = paste(minecraft, clipboard);
        assertEquals("Hi alpha beta gamma delta", lines[1]);
        assertEquals("second", lines[2]);
        assertEquals("third", lines[3]);
        assertEquals("", lines[0]);
    }

    /** Opens a sign editor on line 1 holding "Hi " and presses Ctrl+V in the game window. */
    private static String[] paste(Minecraft minecraft, String clipboard) throws Exception {
        // The clipboard is set before the editor opens, so the key press reads the new contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
        TileEntitySign sign = new TileEntitySign();
        sign.field_145915_a[1] = new TextComponentString("Hi ");
        GuiEditSign editor = new GuiEditSign(sign);
        editor.field_146851_h = 1;
        minecraft.func_147108_a(editor);
        Main.frame();
        // Ctrl is pressed down and left held until the paste shows up; it is released after the
        // loop.
        ClientSupport.xdotool("search", "--name", "Minecraft", "windowfocus", "--sync", "keydown", "ctrl", "key", "v");
        for (int i = 0; i < 100 && sign.field_145915_a[2].func_150260_c().isEmpty(); i++) {
            Main.frame();
            Thread.sleep(10L);
        }
        // Releases Ctrl so that it is not still held during the next call or test.
        ClientSupport.xdotool("keyup", "ctrl");
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = sign.field_145915_a[i].func_150260_c();
        }
        return lines;
    }
}
