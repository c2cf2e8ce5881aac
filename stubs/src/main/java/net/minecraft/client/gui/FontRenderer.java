package net.minecraft.client.gui;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for Minecraft 1.12.2's FontRenderer, under its SRG names. It keeps vanilla's width
 * tables, formatting codes and measuring rules, but the game's font textures are not here: a
 * vanilla glyph is drawn as a plain block of its width. The pen position is public, as the mod's
 * access transformer makes it.
 */
public class FontRenderer {
    /** The 256 chars of the vanilla ascii.png sheet, in sheet order. */
    private static final String ASCII_SHEET = "\u00c0\u00c1\u00c2\u00c8\u00ca\u00cb\u00cd\u00d3\u00d4\u00d5\u00da"
            + "\u00df\u00e3\u00f5\u011f\u0130\u0131\u0152\u0153\u015e\u015f\u0174\u0175\u017e\u0207\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
            + "abcdefghijklmnopqrstuvwxyz{|}~\u0000\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb"
            + "\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6"
            + "\u00dc\u00f8\u00a3\u00d8\u00d7\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae"
            + "\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u2591\u2592\u2593\u2502\u2524\u2561\u2562\u2556\u2555\u2563"
            + "\u2551\u2557\u255d\u255c\u255b\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u255e\u255f\u255a\u2554"
            + "\u2569\u2566\u2560\u2550\u256c\u2567\u2568\u2564\u2565\u2559\u2558\u2552\u2553\u256b\u256a\u2518"
            + "\u250c\u2588\u2584\u258c\u2590\u2580\u03b1\u03b2\u0393\u03c0\u03a3\u03c3\u03bc\u03c4\u03a6\u0398"
            + "\u03a9\u03b4\u221e\u2205\u2208\u2229\u2261\u00b1\u2265\u2264\u2320\u2321\u00f7\u2248\u00b0\u2219"
            + "\u00b7\u221a\u207f\u00b2\u25a0\u0000";
    private static final String FORMAT_CODES = "0123456789abcdefklmnor";

    public int field_78288_b = 9;
    protected final int[] field_78286_d = new int[256];
    protected final byte[] field_78287_e = new byte[65536];
    public float field_78295_j;
    public float field_78296_k;
    private final int[] colorCode = new int[32];
    private float red;
    private float green;
    private float blue;
    private float alpha;
    private boolean italic;
    private boolean bold;

    public FontRenderer(GameSettings settings, ResourceLocation location, TextureManager textures, boolean unicode) {
        // Vanilla reads these from ascii.png and glyph_sizes.bin; the stand-in gives every sheet
        // glyph 5 pixels plus one of spacing and every other char a full 8-pixel cell.
        Arrays.fill(field_78286_d, 6);
        field_78286_d[32] = 4;
        Arrays.fill(field_78287_e, (byte) 0x0F);
        for (int i = 0; i < 32; i++) {
            int shade = (i >> 3 & 1) * 85;
            int r = (i >> 2 & 1) * 170 + shade;
            int g = (i >> 1 & 1) * 170 + shade;
            int b = (i & 1) * 170 + shade;
            if (i == 6) {
                r += 85;
            }
            if (i >= 16) {
                r /= 4;
                g /= 4;
                b /= 4;
            }
            colorCode[i] = (r & 255) << 16 | (g & 255) << 8 | b & 255;
        }
    }

    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
        int end;
        if (dropShadow) {
            end = func_180455_b(text, x + 1.0F, y + 1.0F, color, true);
            end = Math.max(end, func_180455_b(text, x, y, color, false));
        } else {
            end = func_180455_b(text, x, y, color, false);
        }
        return end;
    }

    protected int func_180455_b(String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            color = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
        }
        red = (color >> 16 & 255) / 255.0F;
        green = (color >> 8 & 255) / 255.0F;
        blue = (color & 255) / 255.0F;
        alpha = (color >> 24 & 255) / 255.0F;
        GL11.glColor4f(red, green, blue, alpha);
        field_78295_j = x;
        field_78296_k = y;
        italic = false;
        bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                applyCode(FORMAT_CODES.indexOf(Character.toLowerCase(text.charAt(++i))), dropShadow);
                continue;
            }
            float advance = func_181559_a(c, italic);
            if (bold) {
                field_78295_j += 1.0F;
                func_181559_a(c, italic);
                field_78295_j -= 1.0F;
                advance += 1.0F;
            }
            field_78295_j += (int) advance;
        }
        return (int) field_78295_j;
    }

    private void applyCode(int code, boolean dropShadow) {
        if (code < 16) {
            italic = false;
            bold = false;
            int rgb = colorCode[(code < 0 ? 15 : code) + (dropShadow ? 16 : 0)];
            GL11.glColor4f((rgb >> 16) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
        } else if (code == 17) {
            bold = true;
        } else if (code == 20) {
            italic = true;
        } else if (code == 21) {
            italic = false;
            bold = false;
            GL11.glColor4f(red, green, blue, alpha);
        }
    }

    /** Draws one char at the pen and returns its advance. */
    protected float func_181559_a(char c, boolean italic) {
        if (c == ' ' || c == 160) {
            return 4.0F;
        }
        int index = ASCII_SHEET.indexOf(c);
        float width = index != -1 ? field_78286_d[index] : unicodeAdvance(c);
        boolean textured = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        float slant = italic ? 1.0F : 0.0F;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(field_78295_j + slant, field_78296_k + 1.0F, 0.0F);
        GL11.glVertex3f(field_78295_j - slant, field_78296_k + 8.0F, 0.0F);
        GL11.glVertex3f(field_78295_j + width - 1.0F - slant, field_78296_k + 8.0F, 0.0F);
        GL11.glVertex3f(field_78295_j + width - 1.0F + slant, field_78296_k + 1.0F, 0.0F);
        GL11.glEnd();
        if (textured) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }
        return width;
    }

    private float unicodeAdvance(char c) {
        int value = field_78287_e[c] & 255;
        return ((value & 15) + 1 - (value >>> 4)) / 2.0F + 1.0F;
    }

    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        boolean boldText = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') {
                    boldText = true;
                } else if (code == 'r' || FORMAT_CODES.indexOf(code) >= 0 && FORMAT_CODES.indexOf(code) < 16) {
                    boldText = false;
                }
                continue;
            }
            int charWidth = func_78263_a(c);
            width += charWidth;
            if (boldText && charWidth > 0) {
                width++;
            }
        }
        return width;
    }

    public int func_78263_a(char c) {
        if (c == 160 || c == ' ') {
            return 4;
        }
        if (c == '\u00a7') {
            return -1;
        }
        int index = ASCII_SHEET.indexOf(c);
        if (c > 0 && index != -1) {
            return field_78286_d[index];
        }
        if (field_78287_e[c] != 0) {
            int value = field_78287_e[c] & 255;
            return ((value & 15) + 1 - (value >>> 4)) / 2 + 1;
        }
        return 0;
    }

    public String func_78269_a(String text, int width) {
        return func_78262_a(text, width, false);
    }

    /** The longest prefix (or, reversed, suffix) of the text that fits in the width. */
    public String func_78262_a(String text, int width, boolean reverse) {
        StringBuilder result = new StringBuilder();
        int total = 0;
        int step = reverse ? -1 : 1;
        boolean code = false;
        boolean boldText = false;
        for (int i = reverse ? text.length() - 1 : 0; i >= 0 && i < text.length() && total < width; i += step) {
            char c = text.charAt(i);
            int charWidth = func_78263_a(c);
            if (code) {
                code = false;
                if (c == 'l' || c == 'L') {
                    boldText = true;
                } else if (c == 'r' || c == 'R') {
                    boldText = false;
                }
            } else if (charWidth < 0) {
                code = true;
            } else {
                total += charWidth;
                if (boldText) {
                    total++;
                }
            }
            if (total > width) {
                break;
            }
            if (reverse) {
                result.insert(0, c);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
