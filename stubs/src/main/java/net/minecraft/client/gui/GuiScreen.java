package net.minecraft.client.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Stand-in for Minecraft's GuiScreen: size, drawing and input callbacks. */
public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;

    public void func_146280_a(Minecraft minecraft, int width, int height) {
        this.field_146297_k = minecraft;
        this.field_146294_l = width;
        this.field_146295_m = height;
        func_73866_w_();
    }

    public void func_73866_w_() {
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
    }

    protected void func_146286_b(int mouseX, int mouseY, int button) {
    }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
    }

    /** The current LWJGL mouse event, in GUI coordinates. */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            func_73864_a(x, y, button);
        } else if (button != -1) {
            // Vanilla also sends drag events (mouseClickMove) while a button is held; this stub
            // never does.
            func_146286_b(x, y, button);
        }
    }

    public static String func_146277_j() {
        try {
            Object text = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return text instanceof String string ? string : "";
        } catch (Exception error) {
            return "";
        }
    }

    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    public static boolean func_175277_d(int key) {
        // Vanilla also requires Shift and Alt to be up; here they are ignored.
        return key == Keyboard.KEY_V && func_146271_m();
    }

    /** The current LWJGL key event. */
    public void func_146282_l() throws IOException {
        char character = Keyboard.getEventCharacter();
        if (Keyboard.getEventKey() == Keyboard.KEY_NONE && character >= ' ' || Keyboard.getEventKeyState()) {
            func_73869_a(character, Keyboard.getEventKey());
        }
    }
}
