/*
 * Routes glUseProgram and the external-program scope through Angelica classes found reflectively,
 * falling back to plain GL20 or a no-op scope when they are absent. Each of the two lookups runs
 * once under double-checked locking on the class monitor. The lookup tries the thread's context
 * class loader first, then this class's own loader. A failed lookup is cached as null and is never
 * retried.
 */
package syneria.core.font.support;

import java.lang.reflect.Method;

import org.lwjgl.opengl.GL20;

/**
 * Binds GL programs through Angelica's GLStateManager when it is present, falling back to plain GL20
 * otherwise. The Angelica classes are looked up reflectively on first use.
 */
public final class OptionalGlProgramBinding {
    private static final String ANGELICA_STATE_MANAGER = "com.gtnewhorizons.angelica.glsm.GLStateManager";
    private static final String STREAMING_DRAW_OPTIONS =
            "com.gtnewhorizons.angelica.glsm.streaming.StreamingDrawOptions";
    /**
     * Each flag is written after its Method field, so a thread that reads the volatile flag as
     * true also sees the field's value.
     */
    private static volatile boolean resolved;
    private static volatile Method stateManagerUseProgram;
    private static volatile boolean streamingOptionsResolved;
    private static volatile Method preserveExternalProgram;

    private OptionalGlProgramBinding() {
    }

    public static void useProgram(int program) {
        Method method = resolve();
        if (method != null) {
            try {
                // Invoked statically; any failure, including one thrown by the target, falls back
                // to GL20 for this call only, and the cached method is tried again next time.
                method.invoke(null, program);
                return;
            } catch (Throwable ignored) {
            }
        }
        GL20.glUseProgram(program);
    }

    public static ExternalProgramScope preserveExternalProgram() {
        Method method = resolvePreserveExternalProgram();
        if (method == null) {
            return ExternalProgramScope.NOOP;
        }
        try {
            // Only an AutoCloseable result is wrapped; null, any other type or a failed call
            // yields NOOP.
            Object scope = method.invoke(null);
            if (scope instanceof AutoCloseable autoCloseable) {
                return new ExternalProgramScope(autoCloseable);
            }
        } catch (Throwable ignored) {
        }
        return ExternalProgramScope.NOOP;
    }

    public static final class ExternalProgramScope implements AutoCloseable {
        /**
         * A shared wrapper with no delegate, so closing it does nothing beyond setting its flag.
         */
        public static final ExternalProgramScope NOOP = new ExternalProgramScope(null);

        private final AutoCloseable delegate;
        private boolean closed;

        private ExternalProgramScope(AutoCloseable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void close() {
            // The delegate is closed at most once per wrapper, and its checked exceptions are
            // rethrown as IllegalStateException so close declares none.
            if (closed) {
                return;
            }
            closed = true;
            if (delegate == null) {
                return;
            }
            try {
                delegate.close();
            } catch (Exception exception) {
                throw new IllegalStateException("Unable to close Actinium streaming draw scope", exception);
            }
        }
    }

    private static Method resolve() {
        if (resolved) {
            return stateManagerUseProgram;
        }
        synchronized (OptionalGlProgramBinding.class) {
            if (resolved) {
                return stateManagerUseProgram;
            }
            try {
                // A null context loader falls back to this class's loader; a class missing from
                // the context loader is retried there, and any other failure leaves the method
                // null.
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                Class<?> type;
                try {
                    type = Class.forName(ANGELICA_STATE_MANAGER, false,
                            contextLoader == null ? OptionalGlProgramBinding.class.getClassLoader() : contextLoader);
                } catch (ClassNotFoundException missingFromContext) {
                    type = Class.forName(ANGELICA_STATE_MANAGER, false,
                            OptionalGlProgramBinding.class.getClassLoader());
                }
                // getMethod finds only a public glUseProgram(int).
                stateManagerUseProgram = type.getMethod("glUseProgram", int.class);
            } catch (Throwable ignored) {
                stateManagerUseProgram = null;
            }
            // Set even when the lookup failed, so the reflection cost is paid only once.
            resolved = true;
            return stateManagerUseProgram;
        }
    }

    private static Method resolvePreserveExternalProgram() {
        if (streamingOptionsResolved) {
            return preserveExternalProgram;
        }
        synchronized (OptionalGlProgramBinding.class) {
            if (streamingOptionsResolved) {
                return preserveExternalProgram;
            }
            try {
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                // Uses the same loader order as resolve, so both lookups see the same Angelica
                // classes.
                ClassLoader loader = contextLoader == null
                        ? OptionalGlProgramBinding.class.getClassLoader()
                        : contextLoader;
                Class<?> type;
                try {
                    type = Class.forName(STREAMING_DRAW_OPTIONS, false, loader);
                } catch (ClassNotFoundException missingFromContext) {
                    type = Class.forName(STREAMING_DRAW_OPTIONS, false,
                            OptionalGlProgramBinding.class.getClassLoader());
                }
                preserveExternalProgram = type.getMethod("preserveExternalProgram");
            } catch (Throwable ignored) {
                preserveExternalProgram = null;
            }
            streamingOptionsResolved = true;
            return preserveExternalProgram;
        }
    }
}
