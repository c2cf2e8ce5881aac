/*
 * Holds fixed version strings for the mod and the game, runtime and libraries it builds against,
 * plus the mapping channel and version. The class only exposes compile-time constants, so code can
 * read these values without loading any build metadata at runtime. MOD_VERSION holds the same
 * string as Tags.VERSION, so the two must be edited together to stay in agreement.
 */
package syneria.build;

public final class BuildVersions {
    public static final String MOD_VERSION = "0.8.1";
    public static final String MINECRAFT_VERSION = "1.12.2";
    public static final String JAVA_VERSION = "25";
    public static final String CLEANROOM_VERSION = "0.6.13-alpha";
    public static final String LWJGL3_VERSION = "3.4.1";
    public static final String SDL_JAVA_VERSION = "release-3.4.14-7";
    public static final String SDL_NATIVE_VERSION = "release-3.4.14";
    public static final String TYPST_RENDERER_VERSION = "0.1.0";
    public static final String MODULARUI_VERSION = "3.2.0-nfr.2";
    public static final String ELECTRIC_ELYTRA_VERSION = "0.1.0";
    public static final String SPONGE_MIXIN_VERSION = "0.20.13+mixin.0.8.7";
    public static final String UI_ENHANCEMENTS_VERSION = "0.8.7";
    public static final String UI_ENHANCEMENTS_SERVER_VERSION = "0.2.0";
    public static final String UI_ENHANCEMENTS_CONTROLLER_VERSION = "0.1.0";
    public static final String MUI_XML_SHOWCASE_VERSION = "0.1.0";
    public static final String INLINE_CONTENT_SHOWCASE_VERSION = "0.1.0";
    public static final String LWJGLXX_VERSION = "1.1.21";
    public static final String LWJGL2_VERSION = "2.9.4-nightly-20150209";

    public static final String MINECRAFT_MAPPINGS_CHANNEL = "stable";
    public static final String MINECRAFT_MAPPINGS_VERSION = "39-1.12";

    /**
     * The private constructor stops anyone from creating an instance of this constants-only
     * holder.
     */
    private BuildVersions() {
    }
}
