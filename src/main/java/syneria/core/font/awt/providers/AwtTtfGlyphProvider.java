/*
 * Wraps one AWT Font already scaled to raster pixels, together with the antialias and
 * fractional-metrics settings used both to measure it and to draw it. load finds the font, derives
 * its style, size and weight, and builds the provider. FontSet then calls canDisplay to pick a
 * provider and getGlyph for advances, and it reads the font, context and hints when rasterizing,
 * so measuring and drawing use the same settings.
 */
package syneria.core.font.awt.providers;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import syneria.core.config.SyneriaConfig;
import syneria.core.font.awt.GlyphInfo;

import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * One AWT font at the raster size (font size times oversample pixels), with its render settings.
 */
public final class AwtTtfGlyphProvider implements AutoCloseable {
    private final Font font;
    private final float oversample;
    private final FontRenderContext context;
    private final Object antialiasHint;
    private final boolean fractionalMetrics;

    private AwtTtfGlyphProvider(Font font, float oversample, boolean antialias, String antialiasMode,
                                boolean fractionalMetrics) {
        this.font = font;
        this.oversample = oversample;
        // Antialias false or mode "off" gives OFF, "gasp" gives GASP, and any other mode, null
        // included, gives ON; the matching ignores case.
        this.antialiasHint = !antialias || "off".equalsIgnoreCase(antialiasMode)
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                : "gasp".equalsIgnoreCase(antialiasMode)
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_GASP
                : RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
        this.fractionalMetrics = fractionalMetrics;
        // A null transform means identity, so advances measured with this context are plain raster
        // pixels.
        this.context = new FontRenderContext(null, antialiasHint, fractionalMetrics
                ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    /**
     * The family is a font file (under config/syneria/fonts/ or absolute), a font bundled under
     * assets/syneria/fonts/, or an installed family; a null family with allowDefault is Java's
     * SansSerif. Returns null when the family cannot be had. A variable weight of 0 keeps the
     * font's weight; 400 is regular and 700 bold.
     */
    public static AwtTtfGlyphProvider load(IResourceManager resourceManager, String family, float size,
                                           float oversample, float shiftX, float shiftY, float baselineShift,
                                           boolean autoBaseline, float referenceBaseline, boolean antialias,
                                           String antialiasMode, boolean fractionalMetrics, int style,
                                           float variableWeight, boolean allowDefault) throws IOException {
        // A null family without allowDefault, or a family that open cannot find, yields null
        // instead of an exception.
        Font base = family == null ? (allowDefault ? new Font(Font.SANS_SERIF, Font.PLAIN, 1) : null)
                : open(resourceManager, family);
        if (base == null) {
            return null;
        }
        // Raster size is size times oversample, e.g. size 8 at oversample 2 derives a 16-point
        // font; fonts found by family name start at size 1 and get their real size only here.
        Font font = base.deriveFont(style, size * oversample);
        if (variableWeight > 0.0F) {
            // The weight attribute is variableWeight / 400, so 400 gives 1.0 and 700 gives 1.75.
            font = font.deriveFont(Map.of(TextAttribute.WEIGHT, variableWeight / 400.0F));
        }
        return new AwtTtfGlyphProvider(font, oversample, antialias, antialiasMode, fractionalMetrics);
    }

    /**
     * Tries the config file, then the bundled resource, then an installed family. A
     * FontFormatException from either file is rethrown as IOException, and so is an IOException
     * while reading the config file; only a missing or unreadable bundled resource falls through
     * to the installed lookup.
     */
    private static Font open(IResourceManager resourceManager, String family) throws IOException {
        try {
            File file = SyneriaConfig.resolveFontFile(family);
            if (file.isFile()) {
                return Font.createFont(Font.TRUETYPE_FONT, file);
            }
            ResourceLocation bundled = new ResourceLocation("syneria", "fonts/" + family);
            try (IResource resource = resourceManager.func_110536_a(bundled);
                 InputStream input = resource.func_110527_b()) {
                return Font.createFont(Font.TRUETYPE_FONT, input);
            } catch (IOException missing) {
                // Not bundled: look for an installed family below.
            }
        } catch (java.awt.FontFormatException error) {
            throw new IOException("unreadable font '" + family + "'", error);
        }
        String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT);
        // Installed family names, listed in Locale.ROOT, are compared with the family ignoring
        // case.
        return Arrays.stream(installed).anyMatch(name -> name.equalsIgnoreCase(family))
                ? new Font(family, Font.PLAIN, 1) : null;
    }

    public Font awtFont() {
        return font;
    }

    public FontRenderContext fontRenderContext() {
        return context;
    }

    public Object textAntialiasHint() {
        return antialiasHint;
    }

    /** Raster pixels per GUI unit. */
    public float oversample() {
        return oversample;
    }

    public boolean fractionalMetrics() {
        return fractionalMetrics;
    }

    public boolean canDisplay(int codePoint) {
        return font.canDisplay(codePoint);
    }

    /** The glyph's metrics in GUI units: pixels divided by the oversample. */
    public GlyphInfo getGlyph(int codePoint) {
        // toChars gives a surrogate pair for code points above U+FFFF and glyph 0's advance is
        // taken; e.g. 12 raster pixels at oversample 2 gives 6.
        double advance = font.createGlyphVector(context, Character.toChars(codePoint)).getGlyphMetrics(0).getAdvanceX();
        return new GlyphInfo((float) (advance / oversample));
    }

    @Override
    public void close() {
    }
}
