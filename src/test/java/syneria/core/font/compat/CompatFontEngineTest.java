package syneria.core.font.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.main.Main;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.ClientSupport;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;
import syneria.core.font.SyneriaFontRenderer;
import syneria.core.font.awt.providers.AwtTtfGlyphProvider;
import syneria.core.font.support.FontEngineScope;

class CompatFontEngineTest {
    @TempDir
    static Path gameDir;
    private static final String FAMILIES = "font.family=NoSuchFamily,noto_sans_sc-regular.otf";
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        minecraft = ClientSupport.start(gameDir, FAMILIES);
    }

    private static void settings(String... lines) throws Exception {
        File file = gameDir.resolve("config/syneria.properties").toFile();
        Files.writeString(file.toPath(), String.join("\n", lines));
        SyneriaConfig.load(file);
    }

    /** An engine on the bundled font, so no installed CJK font is needed. */
    private static CompatFontEngine engine(String line) throws Exception {
        settings(FAMILIES, line);
        return new CompatFontEngine(minecraft.func_110442_L());
    }

    @Test
    void gameTextIsDrawnAndMeasuredByTheCompatEngineWithPagesOnDisk() throws Exception {
        settings(FAMILIES);
        FontRenderer font = minecraft.field_71466_p;
        assertInstanceOf(SyneriaFontRenderer.class, font);
        AwtTtfGlyphProvider noto = FontManager.INSTANCE.getCompatFontEngine().providerAt('H');
        assertEquals("Noto Sans CJK SC", noto.awtFont().getFamily());
        assertEquals(Math.round(noto.getGlyph('H').getAdvance()) + 4 * Math.round(noto.getGlyph('i').getAdvance()),
                font.func_78256_a("Hiiii"));

        Main.render();
        font.func_78276_b("Hello 〇〒", 10, 10, 0xFFFFFFFF);
        int compat = ClientSupport.bright(Main.screenshot(null), 20, 20, 140, 40);
        Main.render();
        FontEngineScope.run(FontEngineScope.Mode.VANILLA, () -> font.func_78276_b("Hello 〇〒", 10, 10, 0xFFFFFFFF));
        int vanilla = ClientSupport.bright(Main.screenshot(null), 20, 20, 140, 40);
        assertTrue(compat > 60 && compat < vanilla * 4 / 5, compat + " vs " + vanilla);

        File page = await(gameDir.resolve("syneria/cache/compat-pages"), "page_30_v3.png");
        BufferedImage full = new BufferedImage(ImageIO.read(page).getWidth(), ImageIO.read(page).getHeight(),
                BufferedImage.TYPE_BYTE_GRAY);
        Arrays.fill(((java.awt.image.DataBufferByte) full.getRaster().getDataBuffer()).getData(), (byte) 255);
        ImageIO.write(full, "png", page);
        minecraft.func_110436_a();
        Main.render();
        font.func_78276_b("〇", 10, 10, 0xFFFFFFFF);
        // A page of full ink makes the glyph's quad its whole cell.
        assertTrue(ClientSupport.bright(Main.screenshot(null), 16, 12, 48, 48) > 400);
    }

    @Test
    void widthsAreEncodedClampedAndRestored() throws Exception {
        assertEquals(5.0F, CompatFontEngine.unicodeAdvance((byte) 7));
        assertEquals(9.0F, CompatFontEngine.unicodeAdvance((byte) 0x0F));
        assertEquals(8.0F, CompatFontEngine.unicodeAdvance((byte) 0x2F));

        CompatFontEngine large = engine("font.size=20");
        int[] charWidth = new int[256];
        byte[] glyphWidth = new byte[65536];
        Arrays.fill(charWidth, 6);
        Arrays.fill(glyphWidth, (byte) 0x0F);
        int[] otherCharWidth = charWidth.clone();
        byte[] otherGlyphWidth = glyphWidth.clone();
        FontRenderer first = new FontRenderer(new GameSettings(), new ResourceLocation("font"), null, false);
        FontRenderer second = new FontRenderer(new GameSettings(), new ResourceLocation("font"), null, false);
        assertTrue(large.ensureMetrics(first, 0x4F60, charWidth, glyphWidth));
        assertTrue(large.ensureMetrics(first, 'A', charWidth, glyphWidth));
        assertTrue(large.ensureMetrics(second, 'W', otherCharWidth, otherGlyphWidth));
        assertEquals(15, glyphWidth[0x4F60]);
        assertEquals(Math.round(large.providerAt('A').getGlyph('A').getAdvance()), charWidth[VanillaAsciiSheet.indexOf('A')]);
        assertNotEquals(6, otherCharWidth[VanillaAsciiSheet.indexOf('W')]);
        for (char vanilla : new char[]{' ', '§', '\u0001', '\u0301', '\u00a0'}) {
            assertFalse(large.ensureMetrics(first, vanilla, charWidth, glyphWidth), "U+" + Integer.toHexString(vanilla));
        }
        large.close();
        assertEquals(6, charWidth[VanillaAsciiSheet.indexOf('A')]);
        assertEquals(0x0F, glyphWidth[0x4F60]);
        assertEquals(6, otherCharWidth[VanillaAsciiSheet.indexOf('W')]);

        CompatFontEngine tiny = engine("font.size=2");
        tiny.ensureMetrics(first, 0x4F60, charWidth, glyphWidth);
        assertEquals(1, glyphWidth[0x4F60]);
        tiny.close();
    }

    @Test
    void vanillaScopePutsBackTheVanillaWidths() {
        FontRenderer font = minecraft.field_71466_p;
        int compat = font.func_78256_a("iii");
        assertNotEquals(18, compat);
        FontEngineScope.run(FontEngineScope.Mode.VANILLA, () -> assertEquals(18, font.func_78256_a("iii")));
        assertEquals(compat, font.func_78256_a("iii"));
    }

    /** The key naming the engine's folder of pages on disk; the disk cache is off, so no folder is made. */
    @Test
    void eachSettingThatChangesThePixelsKeysItsOwnPagesOnDisk() throws Exception {
        Method fingerprint = CompatFontEngine.class.getDeclaredMethod("fingerprint");
        fingerprint.setAccessible(true);
        Set<Object> keys = new HashSet<>();
        for (String setting : new String[]{"", "font.antialias=false", "font.baselineShift=1",
                "font.autoBaseline=false", "font.referenceBaseline=8", "font.variableWeight=700"}) {
            CompatFontEngine engine = engine("compat.diskCache=false\n" + setting);
            keys.add(fingerprint.invoke(engine));
            engine.close();
        }
        assertEquals(6, keys.size());
    }

    @Test
    void pagesPastTheLimitAreEvicted() throws Exception {
        CompatFontEngine engine = engine("compat.pageCachePages=2");
        FontRenderer font = minecraft.field_71466_p;
        for (char character : new char[]{'A', '\u0100', '\u0410', '\u4F60'}) {
            assertTrue(engine.draw(font, character, false));
        }
        assertEquals(2, engine.pageCount());
        engine.close();
    }

    @Test
    void rasterizedInkStaysInsideItsCell() throws Exception {
        CompatFontEngine engine = engine("compat.gutter=2");
        byte[] mask = CompatPageRasterizer.raster(engine, 0x4E);
        int side = engine.pageSidePixels();
        int pitch = engine.pitchPixels();
        int inked = 0;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (mask[y * side + x] != 0) {
                    inked++;
                    assertTrue(x % pitch >= 2 && x % pitch < 2 + engine.cellPixels(), "x " + x);
                    assertTrue(y % pitch >= 2 && y % pitch < 2 + engine.cellPixels(), "y " + y);
                }
            }
        }
        assertTrue(inked > 1000);
        engine.close();
    }

    private static File await(Path root, String name) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (var files = Files.walk(root)) {
                File found = files.filter(path -> path.endsWith(name)).map(Path::toFile).findFirst().orElse(null);
                if (found != null && found.length() > 0) {
                    return found;
                }
            } catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException retry) {
                // The writer is still creating the folder.
            }
            Thread.sleep(10L);
        }
        throw new AssertionError(name + " was not written");
    }
}
