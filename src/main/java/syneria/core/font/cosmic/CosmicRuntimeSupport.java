/*
 * Compares the ABI number from CosmicColorGlyphs with the one CosmicNative reports and returns the
 * outcome as an immutable Compatibility holding a flag and a readable message.
 */
package syneria.core.font.cosmic;

/**
 * Checks that the cosmic-text engine links and speaks the ABI this mod was built against.
 */
final class CosmicRuntimeSupport {
    private CosmicRuntimeSupport() {
    }

    static Compatibility ensureLoaded() {
        // Read outside the try, so only the CosmicNative call is guarded.
        int expected = CosmicColorGlyphs.abiVersion();
        try {
            int actual = CosmicNative.abiVersion();
            if (actual != expected) {
                return new Compatibility(false, "cosmic-text ABI " + actual + " does not match the expected ABI " + expected);
            }
            return new Compatibility(true, "cosmic-text ABI " + actual);
        } catch (LinkageError error) {
            return new Compatibility(false, "cosmic-text engine unavailable: " + error);
        }
    }

    static final class Compatibility {
        private final boolean supported;
        private final String message;

        private Compatibility(boolean supported, String message) {
            this.supported = supported;
            this.message = message;
        }

        boolean isSupported() {
            return supported;
        }

        String getMessage() {
            return message;
        }
    }
}
