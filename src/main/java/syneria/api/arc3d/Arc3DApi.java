/*
 * Static colour helper that interpolates packed ARGB integers one channel at a time, splitting the
 * channels with Arc3D's Color accessors.
 */
package syneria.api.arc3d;

import icyllis.arc3d.core.Color;

/**
 * Colour helpers over Arc3D.
 */
public final class Arc3DApi {
    private Arc3DApi() {
    }

    /** Blends each ARGB channel linearly: t = 0 gives from, t = 1 gives to. */
    public static int lerpArgb(int from, int to, float t) {
        return lerp(Color.alpha(from), Color.alpha(to), t) << 24 | lerp(Color.red(from), Color.red(to), t) << 16
                | lerp(Color.green(from), Color.green(to), t) << 8 | lerp(Color.blue(from), Color.blue(to), t);
    }

    private static int lerp(int from, int to, float t) {
        // Rounds to the nearest integer: from 0 to 255 at t 0.5 gives round(127.5) = 128.
        return Math.round(from + (to - from) * t);
    }
}
