/*
 * Turns ARGB coverage into a one-byte signed distance field. Pixels are split by alpha into inside
 * and outside. Two squared-distance grids are then solved by a pass over columns followed by a
 * pass over rows, where transform feeds each line to envelope. Each pixel's signed distance is
 * mapped linearly around 128.
 */
package syneria.core.font.cosmic;

/**
 * Signed distance fields of alpha coverage, by an exact Euclidean distance transform that runs in
 * time linear in the pixel count (a lower envelope of parabolas per row, then per column).
 */
final class CosmicSdfGenerator {
    /**
     * Finite rather than Float.POSITIVE_INFINITY, so intersection subtracts two equal finite
     * values instead of computing infinity minus infinity, which is NaN. A grid with no zero keeps
     * values near this, and generate clamps such pixels to 0 or 255.
     */
    private static final float INFINITY = 1.0e20F;

    private CosmicSdfGenerator() {
    }

    /**
     * One byte per pixel: 128 on the coverage edge, above it inside (alpha of at least half),
     * below it outside, reaching 255 and 0 at range pixels from the edge.
     */
    static byte[] generate(int[] argbPixels, int width, int height, int range) {
        int count = width * height;
        float[] toInside = new float[count];
        float[] toOutside = new float[count];
        for (int i = 0; i < count; i++) {
            boolean inside = (argbPixels[i] >>> 24) >= 128;
            toInside[i] = inside ? 0.0F : INFINITY;
            toOutside[i] = inside ? INFINITY : 0.0F;
        }
        transform(toInside, width, height);
        transform(toOutside, width, height);
        float spread = Math.max(1, range);
        byte[] field = new byte[count];
        for (int i = 0; i < count; i++) {
            // Half a pixel puts the edge between the last pixel inside and the first outside.
            float distance = toOutside[i] > 0.0F
                    ? (float) Math.sqrt(toOutside[i]) - 0.5F
                    : 0.5F - (float) Math.sqrt(toInside[i]);
            // At range 4, a pixel one step inside has toOutside 1, distance 0.5 and value
            // round(128 + 0.5 * 127 / 4) = 144. One step outside gives -0.5 and 112. A range of 0
            // or less is treated as 1.
            int value = Math.round(128.0F + distance * 127.0F / spread);
            field[i] = (byte) Math.max(0, Math.min(255, value));
        }
        return field;
    }

    /** Replaces each value by the squared distance to the nearest zero. */
    private static void transform(float[] grid, int width, int height) {
        // One set of scratch arrays sized to the longer side serves every column and row. bounds
        // has one extra slot because envelope writes z[k + 1].
        int longest = Math.max(width, height);
        float[] line = new float[longest];
        float[] result = new float[longest];
        int[] parabolas = new int[longest];
        float[] bounds = new float[longest + 1];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                line[y] = grid[y * width + x];
            }
            envelope(line, height, result, parabolas, bounds);
            for (int y = 0; y < height; y++) {
                grid[y * width + x] = result[y];
            }
        }
        for (int y = 0; y < height; y++) {
            System.arraycopy(grid, y * width, line, 0, width);
            envelope(line, width, result, parabolas, bounds);
            System.arraycopy(result, 0, grid, y * width, width);
        }
    }

    /**
     * v holds the parabolas on the lower envelope and z the x where each one starts. A new
     * parabola that crosses the top one at or left of that top's start hides it, so the top is
     * popped. The second pass moves k to the parabola covering each q.
     */
    private static void envelope(float[] f, int n, float[] d, int[] v, float[] z) {
        if (n == 0) {
            return;
        }
        int k = 0;
        v[0] = 0;
        z[0] = -INFINITY;
        z[1] = INFINITY;
        for (int q = 1; q < n; q++) {
            float s = intersection(f, q, v[k]);
            while (s <= z[k]) {
                k--;
                s = intersection(f, q, v[k]);
            }
            k++;
            v[k] = q;
            z[k] = s;
            z[k + 1] = INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) {
                k++;
            }
            float offset = q - v[k];
            d[q] = offset * offset + f[v[k]];
        }
    }

    /**
     * Callers always pass q greater than p, because v only holds earlier indices, so the divisor
     * is positive.
     */
    private static float intersection(float[] f, int q, int p) {
        return ((f[q] + (float) q * q) - (f[p] + (float) p * p)) / (2.0F * q - 2.0F * p);
    }
}
