/*
 * Full-screen settings GUI whose two views share one draft and one controls factory. It draws a
 * tab row above the active view and routes clicks, keys and wheel scrolling into that view. Every
 * draw and input first calls view(), which sizes the active view to the screen and clamps the
 * scroll offset, so scroll is only valid after that call. The view is drawn shifted up by scroll
 * and clipped below the tabs.
 */
package syneria.client.gui;

import java.io.IOException;
import java.util.List;

import syneria.client.gui.component.business.NfrSettingsControls;
import syneria.client.gui.model.NfrSettingsDraft;
import syneria.client.gui.views.NfrBenchmarkSettingsView;
import syneria.client.gui.views.NfrCacheSettingsView;
import syneria.client.gui.views.NfrContentView;

import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The mod's settings screen: a tab per view, the chosen view below them, scrolled by the wheel.
 * Escape goes back to the screen it was opened from.
 */
public final class NfrSettingsScreen extends GuiScreen {
    /**
     * Lang keys kept in the same order as views, so the one index active picks both.
     */
    private static final String[] TABS = {"syneria.gui.tab.benchmark", "syneria.gui.tab.cache"};
    private static final int TAB_WIDTH = 100;
    private static final int CONTENT_LEFT = 10;
    private static final int CONTENT_TOP = 30;

    private final GuiScreen parent;
    private final List<NfrContentView<?>> views;
    private final ModularGuiContext context = new ModularGuiContext();
    private final WidgetThemeEntry<?> theme = new WidgetThemeEntry<>();
    private int active;
    private int scroll;

    public NfrSettingsScreen(GuiScreen parent) {
        this.parent = parent;
        NfrSettingsDraft draft = new NfrSettingsDraft();
        NfrSettingsControls controls = new NfrSettingsControls();
        this.views = List.of(new NfrBenchmarkSettingsView(draft, controls), new NfrCacheSettingsView(draft, controls));
    }

    private NfrContentView<?> view() {
        NfrContentView<?> view = views.get(active);
        view.getArea().setBounds(CONTENT_LEFT, CONTENT_TOP, Math.max(300, field_146294_l - CONTENT_LEFT * 2),
                Math.max(1, field_146295_m - CONTENT_TOP));
        // Clamps scroll to 0..content height minus area height: content 500 in a 400 area allows
        // 0..100, and shorter content gives 0 because the max is applied last.
        scroll = Math.max(0, Math.min(scroll, view.contentHeight() - view.getArea().h()));
        return view;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Gui.func_73734_a(0, 0, field_146294_l, field_146295_m, 0xE0101318);
        FontRenderer font = field_146297_k.field_71466_p;
        for (int tab = 0; tab < TABS.length; tab++) {
            int left = CONTENT_LEFT + tab * (TAB_WIDTH + 4);
            Gui.func_73734_a(left, 6, left + TAB_WIDTH, 24, tab == active ? 0xFF00AEB8 : 0xFF3C4656);
            font.func_78276_b(I18n.func_135052_a(TABS[tab]), left + 6, 11, 0xFFFFFFFF);
        }
        NfrContentView<?> view = view();
        int scale = new ScaledResolution(field_146297_k).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor counts window pixels from the bottom left, so a box from y 0 whose height is
        // the area below CONTENT_TOP times the GUI scale clips everything under the tab strip.
        GL11.glScissor(0, 0, field_146297_k.field_71443_c, (field_146295_m - CONTENT_TOP) * scale);
        GL11.glPushMatrix();
        GL11.glTranslatef(CONTENT_LEFT, CONTENT_TOP - scroll, 0.0F);
        try {
            // The finally block restores the matrix and the scissor state even when the view
            // throws, so later drawing is not shifted or clipped.
            view.draw(context, theme);
        } finally {
            GL11.glPopMatrix();
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    @Override
    public void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        if (mouseY < CONTENT_TOP) {
            // Tabs repeat every 104 units from x 10, so x 120 gives 110 / 104 = 1. Division
            // truncates toward zero, so x below 10 would also give 0, hence the left-edge test.
            int tab = (mouseX - CONTENT_LEFT) / (TAB_WIDTH + 4);
            if (mouseX >= CONTENT_LEFT && tab < TABS.length) {
                active = tab;
                scroll = 0;
            }
            return;
        }
        NfrContentView<?> view = view();
        // Undoes the drawing translation and adds scroll, giving a point in the view's unscrolled
        // content.
        view.getContext().setMouse(mouseX - CONTENT_LEFT, mouseY - CONTENT_TOP + scroll);
        view.onMousePressed(mouseButton);
    }

    @Override
    public void func_73869_a(char typedChar, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        view().onKeyPressed(typedChar, keyCode);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Each wheel event moves 24 units whatever its size; clamping waits for the next
            // view() call.
            scroll -= Integer.signum(wheel) * 24;
        }
    }
}
