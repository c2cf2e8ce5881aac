package syneria.core.font.compat;

import java.util.Locale;

import org.lwjgl.opengl.GLContext;

/**
 * Page-texture format choice for the compatibility atlas.
 *
 * <p>R8 with swizzling is used when OpenGL 3.3 is available; otherwise pages use an
 * ALPHA texture.</p>
 */
enum CompatPageFormat {
    ALPHA,
    R8_SWIZZLE;

    /**
     * Null means auto. Only "alpha" forces ALPHA. "swizzle", "r8" and unknown values all choose
     * R8_SWIZZLE only with OpenGL 3.3, and ALPHA otherwise.
     */
    static CompatPageFormat select(String configured, boolean opengl33) {
        String mode = configured == null ? "auto" : configured.trim()
                .toLowerCase(Locale.ROOT);
        if ("alpha".equals(mode)) return ALPHA;
        if ("swizzle".equals(mode) || "r8".equals(mode)) {
            return opengl33 ? R8_SWIZZLE : ALPHA;
        }
        return opengl33 ? R8_SWIZZLE : ALPHA;
    }

    static boolean opengl33() {
        // Any failure querying capabilities reports false, which selects ALPHA.
        try {
            return GLContext.getCapabilities().OpenGL33;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
