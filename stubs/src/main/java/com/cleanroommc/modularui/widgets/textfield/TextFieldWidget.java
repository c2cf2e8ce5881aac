package com.cleanroommc.modularui.widgets.textfield;

import com.cleanroommc.modularui.api.value.IStringValue;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.Platform;
import com.cleanroommc.modularui.widget.Widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.lwjgl.input.Keyboard;

/**
 * Stand-in for ModularUI's TextFieldWidget: one line of text bound to a string value, edited at
 * its end by typed chars and Backspace, up to a maximum length.
 */
public class TextFieldWidget extends Widget<TextFieldWidget> implements Interactable {
    private IStringValue<?> value;
    private int maxLength = Integer.MAX_VALUE;

    public TextFieldWidget setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TextFieldWidget value(IStringValue<?> value) {
        this.value = value;
        return this;
    }

    private String text() {
        String text = value == null ? null : value.getStringValue();
        return text == null ? "" : text;
    }

    @Override
    public Result onMousePressed(int mouseButton) {
        return mouseButton == 0 ? Result.SUCCESS : Result.IGNORE;
    }

    @Override
    public Result onKeyPressed(char typedChar, int keyCode) {
        String text = text();
        if (keyCode == Keyboard.KEY_BACK) {
            if (!text.isEmpty()) {
                value.setStringValue(text.substring(0, text.length() - 1));
            }
            return Result.SUCCESS;
        }
        if (typedChar < ' ' || typedChar == 127 || typedChar == '\u00a7') {
            return Result.IGNORE;
        }
        if (text.length() < maxLength && value != null) {
            value.setStringValue(text + typedChar);
        }
        return Result.SUCCESS;
    }

    @Override
    public void draw(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {
        int width = getArea().w();
        int height = getArea().h();
        // Colours and the 4-pixel text inset are fixed here and widgetTheme is ignored, whereas
        // the library's text field takes its colours from the widget theme.
        Gui.func_73734_a(0, 0, width, height, 0xFF8B95A5);
        Gui.func_73734_a(1, 1, width - 1, height - 1, 0xFF101318);
        Platform.setupDrawFont();
        Minecraft.func_71410_x().field_71466_p.func_78276_b(text(), 4, (height - 8) / 2, 0xFFE0E0E0);
    }
}
