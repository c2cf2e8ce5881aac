/*
 * Subclass of the game's FontRenderer that looks up FontManager's current compat engine on every
 * call instead of holding it, so a reload takes effect at once. hooked decides whether the engine
 * takes part. When it does, width lookups first let the engine fill field_78286_d and
 * field_78287_e, and per-char drawing offers each char to the engine before the inherited code
 * runs. When hooked gives null, prepareVanilla still passes the text to any existing engine unless
 * ScopedFontRenderBypass is active.
 */
package syneria.core.font;

import syneria.core.font.compat.CompatFontEngine;
import syneria.core.font.compat.VanillaAsciiSheet;
import syneria.core.font.support.FontEngineScope;
import syneria.core.font.support.ScopedFontRenderBypass;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

/**
 * The game's font renderer with the compat engine joined in: each char's width is first written
 * by the engine and each char is drawn by it, falling back to vanilla where it declines. Inside
 * ScopedFontRenderBypass it is plain vanilla; in the VANILLA engine scope the vanilla widths are
 * put back for the length of the scope.
 */
public class SyneriaFontRenderer extends FontRenderer {
    public SyneriaFontRenderer(GameSettings settings, ResourceLocation location, TextureManager textures, boolean unicode) {
        super(settings, location, textures, unicode);
    }

    /** The engine to use now, or null when vanilla draws. */
    private CompatFontEngine hooked() {
        CompatFontEngine engine = FontManager.INSTANCE.getCompatFontEngine();
        if (engine == null || !engine.isReady() || ScopedFontRenderBypass.isActive()) {
            return null;
        }
        if (FontEngineScope.current() == FontEngineScope.Mode.VANILLA) {
            return null;
        }
        return engine;
    }

    /**
     * Unlike hooked, this ignores readiness and the engine scope, so the engine receives the text
     * whenever it exists and no bypass is active.
     */
    private void prepareVanilla(String text) {
        CompatFontEngine engine = FontManager.INSTANCE.getCompatFontEngine();
        if (engine != null && !ScopedFontRenderBypass.isActive()) {
            engine.prepareVanillaMetrics(this, text);
        }
    }

    @Override
    public int func_78263_a(char character) {
        CompatFontEngine engine = hooked();
        if (engine != null) {
            engine.ensureMetrics(this, character, field_78286_d, field_78287_e);
        } else {
            prepareVanilla(String.valueOf(character));
        }
        return super.func_78263_a(character);
    }

    @Override
    public int func_78256_a(String text) {
        prepareVanilla(text);
        return super.func_78256_a(text);
    }

    @Override
    protected int func_180455_b(String text, float x, float y, int color, boolean dropShadow) {
        // beginTextPass gets the shadow flag ahead of the inherited drawing, and only when hooked
        // gives an engine; prepareVanilla runs in either case.
        CompatFontEngine engine = hooked();
        if (engine != null) {
            engine.beginTextPass(dropShadow);
        }
        prepareVanilla(text);
        return super.func_180455_b(text, x, y, color, dropShadow);
    }

    @Override
    protected float func_181559_a(char character, boolean italic) {
        // Vanilla draws the char when there is no engine, when the engine cannot supply metrics or
        // when draw declines. Otherwise the advance comes from the width tables: field_78286_d for
        // chars on the ascii sheet, or field_78287_e through unicodeAdvance for the rest; e.g. a
        // char at sheet index 65 returns field_78286_d[65].
        CompatFontEngine engine = hooked();
        if (engine == null || !engine.ensureMetrics(this, character, field_78286_d, field_78287_e)
                || !engine.draw(this, character, italic)) {
            return super.func_181559_a(character, italic);
        }
        int ascii = VanillaAsciiSheet.indexOf(character);
        return ascii >= 0 ? field_78286_d[ascii] : CompatFontEngine.unicodeAdvance(field_78287_e[character]);
    }
}
