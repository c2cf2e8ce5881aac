package syneria.core.font.cosmic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import syneria.SyneRia;
import syneria.api.text.TextVisualBounds;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.backend.TextRenderResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * The cosmic engine's text path: each glyph's distance field comes from the engine through a
 * disk-backed field cache into the SDF atlas, and a string is laid out as a row of atlas glyphs.
 */
public final class CosmicTextRenderer implements AutoCloseable {
    private static final ResourceLocation BUNDLED_FONT =
            new ResourceLocation("syneria", "fonts/noto_sans_sc-regular.otf");
    /** Glyph fields are made at this font size and raster scale, and scaled to the drawn size. */
    private static final float FIELD_SIZE = 16.0F;
    private static final float FIELD_SCALE = 2.0F;
    private static final int FIELD_RANGE = 4;

    private final long engine;
    private final String fontIdentity;
    private final CosmicGlyphAtlas atlas = new CosmicGlyphAtlas();
    private final CosmicFieldCache fields;
    private volatile boolean closed;

    public CosmicTextRenderer(IResourceManager resourceManager) {
        this.engine = createConfiguredEngine(resourceManager);
        this.fontIdentity = engine == 0L ? "" : CosmicNative.primaryFamily(engine) + "|" + SyneriaConfig.fontFamily();
        this.fields = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF, true);
        if (engine == 0L) {
            SyneRia.LOGGER.warn("Cosmic: no font could be loaded; the cosmic renderer stays off");
        }
    }

    /**
     * An engine over the configured font files, then the bundled font; 0 when none loads.
     */
    public static long createConfiguredEngine(IResourceManager resourceManager) {
        List<byte[]> fonts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String family : SyneriaConfig.fontFamily()) {
            File file = SyneriaConfig.resolveFontFile(family);
            try {
                if (file.isFile()) {
                    fonts.add(Files.readAllBytes(file.toPath()));
                    names.add(family);
                }
            } catch (IOException error) {
                SyneRia.LOGGER.warn("Cosmic: failed to read font '{}'", file, error);
            }
        }
        try (IResource resource = resourceManager.func_110536_a(BUNDLED_FONT)) {
            fonts.add(resource.func_110527_b().readAllBytes());
            names.add(BUNDLED_FONT.toString());
        } catch (IOException error) {
            SyneRia.LOGGER.warn("Cosmic: bundled font {} is missing", BUNDLED_FONT, error);
        }
        if (fonts.isEmpty()) {
            return 0L;
        }
        return CosmicNative.createEngine(fonts.toArray(new byte[0][]), names.toArray(new String[0]), "",
                new String[0], "", "", "", "", false, 0, SyneriaConfig.fontSize(),
                Locale.getDefault().toLanguageTag());
    }

    /** Opacity clamped to 0..1; NaN and infinities give 0. */
    public static float premultipliedOpacity(float alpha) {
        if (!Float.isFinite(alpha)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, alpha));
    }

    public boolean isReady() {
        return engine != 0L && !closed;
    }

    /** Lays the text out at size (GUI units) in the colour's RGB. */
    public TextRenderResult render(String text, float size, int argb) {
        if (!isReady()) {
            throw new IllegalStateException("cosmic renderer is not ready");
        }
        float factor = size / FIELD_SIZE;
        List<CosmicAtlasTextResult.PlacedGlyph> placed = new ArrayList<>();
        float pen = 0.0F;
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            CosmicGlyphAtlas.Glyph field = atlas.glyph(codePoint, this::field);
            if (field == null) {
                continue;
            }
            CosmicGlyphAtlas.Glyph glyph = field.scaled(factor);
            placed.add(new CosmicAtlasTextResult.PlacedGlyph(glyph, pen));
            if (glyph.width > 0.0F && glyph.height > 0.0F) {
                left = Math.min(left, pen + glyph.x);
                top = Math.min(top, glyph.y);
                right = Math.max(right, pen + glyph.x + glyph.width);
                bottom = Math.max(bottom, glyph.y + glyph.height);
            }
            pen += glyph.advance;
        }
        TextVisualBounds bounds = right < left ? new TextVisualBounds(0.0F, 0.0F, pen, 0.0F)
                : new TextVisualBounds(left, top, right - left, bottom - top);
        return new CosmicAtlasTextResult(atlas, placed, pen, argb, softness(factor), bounds);
    }

    private byte[] field(int codePoint) {
        String text = new String(Character.toChars(codePoint));
        byte[] cached = fields.read(text, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity);
        if (cached != null) {
            return cached;
        }
        byte[] field = CosmicNative.renderOutlineSdfSized(engine, text, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE);
        fields.write(text, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity, field);
        return field;
    }

    /**
     * Half a screen pixel of the field's value ramp, which spans 2 * FIELD_RANGE field pixels, at
     * the drawn size and the current GUI scale.
     */
    private static float softness(float factor) {
        Minecraft minecraft = Minecraft.func_71410_x();
        int guiScale = minecraft == null ? 1 : new ScaledResolution(minecraft).func_78325_e();
        float screenPixelsPerFieldPixel = factor * guiScale / FIELD_SCALE;
        return Math.max(0.01F, Math.min(0.5F, 0.25F / (FIELD_RANGE * screenPixelsPerFieldPixel)));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        atlas.close();
        fields.close();
        if (engine != 0L) {
            CosmicNative.destroyEngine(engine);
        }
    }
}
