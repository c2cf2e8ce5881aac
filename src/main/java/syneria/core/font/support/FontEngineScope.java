/*
 * Keeps a per-thread chain of engine modes. call installs a new Scope, runs the action, and then,
 * even on an exception, undoes the recorded width edits before reinstating the outer scope.
 * Callers use preserveMetrics before changing a width table entry: inside a scope whose mode is
 * not INHERIT it saves the old ASCII and Unicode values and returns true. Config strings map to
 * modes case-insensitively, and unknown or null values mean INHERIT.
 */
package syneria.core.font.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;

import syneria.core.config.SyneriaConfig;

/**
 * Thread-scoped engine override for NFR's metric/layout callbacks.
 *
 * Width table entries changed while a scope is active are recorded and restored, in reverse order,
 * when the scope exits.
 */
public final class FontEngineScope {
    public enum Mode { INHERIT, VANILLA, COSMIC, COMPAT }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private FontEngineScope() {
    }

    public static Mode current() {
        Scope scope = CURRENT.get();
        // With no scope on this thread the mode is INHERIT, so isActive is false outside any call.
        return scope == null ? Mode.INHERIT : scope.mode;
    }

    public static boolean isActive() {
        return current() != Mode.INHERIT;
    }

    public static Mode fromConfig(String value) {
        if (value == null) {
            return Mode.INHERIT;
        }
        // Trimmed and lowercased with the root locale, so " Modern " maps to COSMIC whatever the
        // default locale is.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "vanilla":
            case "minecraft":
            case "bitmap":
                return Mode.VANILLA;
            case "cosmic":
            case "modern":
                return Mode.COSMIC;
            case "compat":
            case "compatibility":
                return Mode.COMPAT;
            default:
                return Mode.INHERIT;
        }
    }

    public static String normalize(String value) {
        // Unrecognised input normalizes to "inherit".
        return fromConfig(value).name().toLowerCase(Locale.ROOT);
    }

    public static void run(Mode mode, Runnable action) {
        call(mode, () -> {
            action.run();
            // The 0 is a placeholder result so run can share call's scope handling.
            return 0;
        });
    }

    public static int callForOverlay(boolean debugVisible, Mode mode, IntSupplier action) {
        // When the overlay is hidden or no override applies, the action runs without a scope, so
        // no widths are tracked.
        if (!debugVisible || mode == null || mode == Mode.INHERIT) {
            return action.getAsInt();
        }
        return call(mode, action);
    }

    private static int call(Mode mode, IntSupplier action) {
        Scope previous = CURRENT.get();
        // A null mode installs an INHERIT scope, which hides the outer scope's mode for the
        // duration, so preserveMetrics records nothing inside it.
        Scope scope = new Scope(mode == null ? Mode.INHERIT : mode);
        CURRENT.set(scope);
        try {
            return action.getAsInt();
        } finally {
            // Widths are restored before the outer scope is reinstated, so edits made in this
            // scope never leak into the outer one.
            scope.restoreMetrics();
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static boolean preserveMetrics(int[] asciiWidths, int asciiIndex,
                                          byte[] unicodeWidths, int codePoint) {
        Scope scope = CURRENT.get();
        // Returning false tells the caller that nothing will be restored for this change.
        if (scope == null || scope.mode == Mode.INHERIT) {
            return false;
        }
        if (scope.metrics == null) {
            scope.metrics = new ArrayList<>();
        }
        // An out-of-range asciiIndex, such as -1, is stored as -1 and only the Unicode entry is
        // saved and restored; codePoint must be a valid index into unicodeWidths.
        int index = asciiIndex >= 0 && asciiIndex < asciiWidths.length ? asciiIndex : -1;
        scope.metrics.add(new MetricChange(asciiWidths, index, index < 0 ? 0 : asciiWidths[index],
                unicodeWidths, codePoint, unicodeWidths[codePoint]));
        return true;
    }

    private static final class Scope {
        final Mode mode;
        List<MetricChange> metrics;

        Scope(Mode mode) {
            this.mode = mode;
        }

        void restoreMetrics() {
            if (metrics == null) {
                return;
            }
            // Newest first matters when the same entry was recorded twice: the earliest record
            // holds the original value, so replaying it last leaves the original in place.
            for (int i = metrics.size() - 1; i >= 0; i--) {
                metrics.get(i).restore();
            }
        }
    }

    /**
     * The arrays are held by reference, so restore writes back into the caller's live tables.
     */
    private record MetricChange(int[] asciiWidths, int asciiIndex, int asciiWidth,
                                byte[] unicodeWidths, int codePoint, byte unicodeWidth) {
        void restore() {
            if (asciiIndex >= 0) {
                asciiWidths[asciiIndex] = asciiWidth;
            }
            unicodeWidths[codePoint] = unicodeWidth;
        }
    }

    public static Mode overlayMode() {
        return fromConfig(SyneriaConfig.debugOverlayEngine());
    }
}
