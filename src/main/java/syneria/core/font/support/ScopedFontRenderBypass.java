/*
 * Keeps a per-thread flag: call sets it, runs the supplier, and afterwards clears it only if it
 * was unset beforehand. isActive reports the flag to other code on the same thread.
 */
package syneria.core.font.support;

import java.util.function.Supplier;

/**
 * Runs an action with the mod's font renderer hooks stepped aside on this thread, so the game's
 * renderer measures and draws as vanilla does. Nested calls keep the outer mark, and the mark is
 * put back on exit and on a throw.
 */
public final class ScopedFontRenderBypass {
    /**
     * Only TRUE is ever stored, so the presence of a value, not the value itself, marks the
     * bypass.
     */
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

    private ScopedFontRenderBypass() {
    }

    /** True while an action of this class runs on the current thread. */
    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    public static <T> T call(Supplier<T> action) {
        Boolean previous = ACTIVE.get();
        ACTIVE.set(Boolean.TRUE);
        try {
            return action.get();
        } finally {
            // Only the outermost call clears the flag, so after a nested call returns, the outer
            // action still runs bypassed.
            if (previous == null) {
                ACTIVE.remove();
            }
        }
    }

    public static void run(Runnable action) {
        // Wraps the Runnable as a Supplier that returns null, so both entry points share one
        // set-and-restore path.
        call(() -> {
            action.run();
            return null;
        });
    }
}
