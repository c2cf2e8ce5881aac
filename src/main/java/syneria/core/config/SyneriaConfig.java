/*
 * Static settings store backed by one Properties object. load remembers the file and replaces all
 * values with the file's contents. Typed getters read their key on every call and fall back to the
 * default when the key is missing, blank or unparsable. The setters change values only in memory,
 * and save writes the whole set back to the remembered file. save does nothing until load has run.
 */
package syneria.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import syneria.SyneRia;

/**
 * Settings of the mod, read from a plain properties file. A missing file or key gives the default.
 */
public final class SyneriaConfig {
    private static final Properties VALUES = new Properties();
    /**
     * Set by load and used by save and resolveFontFile; it stays null until load is called.
     */
    private static File file;

    private SyneriaConfig() {
    }

    public static synchronized void load(File source) {
        file = source;
        // Cleared first so keys dropped from the file since the last load do not remain; a missing
        // file leaves every setting at its default.
        VALUES.clear();
        if (!source.isFile()) {
            return;
        }
        try (InputStream input = new FileInputStream(source)) {
            VALUES.load(input);
        } catch (IOException error) {
            // A read error can leave the keys read before the failure in place; all others take
            // their defaults.
            SyneRia.LOGGER.warn("Failed to read settings '{}'; using defaults", source, error);
        }
    }

    public static synchronized void save() {
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        // When the directory cannot be made, the write is still attempted and its own failure is
        // logged below.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            SyneRia.LOGGER.warn("Failed to create settings directory '{}'", parent);
        }
        try (OutputStream output = new FileOutputStream(file)) {
            VALUES.store(output, "Syneria settings");
        } catch (IOException error) {
            SyneRia.LOGGER.warn("Failed to write settings '{}'", file, error);
        }
    }

    private static synchronized String string(String key, String fallback) {
        String value = VALUES.getProperty(key);
        // Blank values count as missing and values are trimmed, so a stored ' 12 ' reads as 12.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static boolean bool(String key, boolean fallback) {
        // Anything other than 'true' in any letter case parses as false, so a misspelt value
        // switches a default-on setting off.
        return Boolean.parseBoolean(string(key, Boolean.toString(fallback)));
    }

    private static int integer(String key, int fallback) {
        try {
            // An absent key parses the formatted default again; a malformed value such as '1.5'
            // falls back through the catch.
            return Integer.parseInt(string(key, Integer.toString(fallback)));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static long number(String key, long fallback) {
        try {
            return Long.parseLong(string(key, Long.toString(fallback)));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static float decimal(String key, float fallback) {
        try {
            return Float.parseFloat(string(key, Float.toString(fallback)));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static synchronized void set(String key, String value) {
        VALUES.setProperty(key, value);
    }

    /** Comma-separated family names or font files, searched in order. */
    public static List<String> fontFamily() {
        List<String> families = new ArrayList<>();
        // For example 'a.otf, ,b' gives [a.otf, b]: names are trimmed and empty entries dropped.
        for (String family : string("font.family", "noto_sans_sc-regular.otf").split(",")) {
            if (!family.trim().isEmpty()) {
                families.add(family.trim());
            }
        }
        return families;
    }

    /** An absolute path as it is; any other name under config/syneria/fonts/. */
    public static File resolveFontFile(String name) {
        File direct = new File(name);
        if (direct.isAbsolute()) {
            return direct;
        }
        // Before load, or when the settings file has no parent, names resolve under a relative
        // config directory.
        File base = file != null && file.getParentFile() != null ? file.getParentFile() : new File("config");
        // For example settings at config/syneria.properties and the name x.ttf give
        // config/syneria/fonts/x.ttf.
        return new File(base, "syneria" + File.separator + "fonts" + File.separator + name);
    }

    /**
     * Each getter reads the map afresh, so a new load takes effect on the next call.
     */
    public static float fontSize() { return decimal("font.size", 9.0F); }
    public static float fontOversample() { return decimal("font.oversample", 4.0F); }
    public static float fontReferenceBaseline() { return decimal("font.referenceBaseline", 7.0F); }
    public static float fontBaselineShift() { return decimal("font.baselineShift", 0.0F); }
    public static boolean fontAutoBaseline() { return bool("font.autoBaseline", true); }
    public static boolean fontAntialias() { return bool("font.antialias", true); }
    public static String fontAntialiasMode() { return string("font.antialiasMode", "gray"); }
    public static boolean fontFractionalMetrics() { return bool("font.fractionalMetrics", true); }
    /** 0 keeps the font's own weight. */
    public static float fontVariableWeight() { return decimal("font.variableWeight", 0.0F); }

    public static float compatRasterScale() { return decimal("compat.rasterScale", 0.0F); }
    public static int compatGutter() { return integer("compat.gutter", 1); }
    public static String compatFilter() { return string("compat.filter", "linear"); }
    public static String compatRasterFormat() { return string("compat.rasterFormat", "auto"); }
    public static String compatRasterBackend() { return string("compat.rasterBackend", "awt"); }
    public static int compatPageCachePages() { return integer("compat.pageCachePages", 32); }
    public static boolean compatDiskCache() { return bool("compat.diskCache", true); }
    /**
     * Default of 64 * 1024 * 1024 = 67108864 bytes.
     */
    public static long compatDiskMaxBytes() { return number("compat.diskMaxBytes", 64L * 1024L * 1024L); }
    public static boolean compatPrefetchBasicLatin() { return bool("compat.prefetchBasicLatin", true); }

    /** Cosmic caches in young and old generations; off, each is one LRU. */
    public static boolean cosmicGenerationalCache() { return bool("cosmic.generationalCache", true); }

    public static String glyphBatchingMode() { return string("glyph.batchingMode", "auto"); }
    public static String debugOverlayEngine() { return string("debug.overlayEngine", "inherit"); }
    public static boolean debugCacheOverlay() { return bool("debug.cacheOverlay", false); }

    public static boolean protocolWrapEnabled() { return bool("protocolWrap.enabled", true); }
    public static boolean protocolWrapChat() { return bool("protocolWrap.chat", true); }
    public static boolean protocolWrapTooltip() { return bool("protocolWrap.tooltip", true); }
    public static boolean protocolWrapSign() { return bool("protocolWrap.sign", true); }
    public static boolean protocolWrapOther() { return bool("protocolWrap.other", true); }
    public static boolean fixCjkLineBreak() { return bool("text.fixCjkLineBreak", true); }

    public static boolean cacheOverlayPinned() { return bool("cacheOverlay.pinned", false); }
    /**
     * Changes memory only; the file keeps the old value until save runs.
     */
    public static void setCacheOverlayPinned(boolean pinned) { set("cacheOverlay.pinned", Boolean.toString(pinned)); }
    /** 0 or below means unset. */
    public static int cacheOverlayX() { return integer("cacheOverlay.x", 0); }
    public static int cacheOverlayY() { return integer("cacheOverlay.y", 0); }

    /**
     * Both values are stored as decimal text and read back by cacheOverlayX and cacheOverlayY.
     */
    public static void setCacheOverlayPosition(int x, int y) {
        set("cacheOverlay.x", Integer.toString(x));
        set("cacheOverlay.y", Integer.toString(y));
    }

    public static float cacheOverlayOpacity() { return decimal("cacheOverlay.opacity", 0.85F); }
    public static boolean cacheOverlayFps() { return bool("cacheOverlay.fps", true); }
}
