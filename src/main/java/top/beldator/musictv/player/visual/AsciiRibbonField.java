/*
 * Turns spectrum bands into a frame of ASCII glyphs showing a lit 3D ribbon, for a caller that
 * draws them. resize sizes every per-cell and per-row buffer, and render must come after it; with
 * no resize the grid is empty and nothing is drawn. Each render call smooths the bass and works
 * out the treble. It then samples the parametric surface into the surface arrays and depth-tests
 * each sample into cells with lighting. Last, it maps each cell's brightness to a glyph, a
 * brightness bucket and an alpha, which the getters expose.
 */
package top.beldator.musictv.player.visual;

import java.util.Arrays;

/** ASCII renderer for a shaded, audio-driven 3D ribbon surface. */
public final class AsciiRibbonField {
    /**
     * Glyph ramp indexed by the brightness level chosen in resolve, from index 1 up to 9; index 0
     * is the blank fill.
     */
    private static final String RAMP = " .:-=+*#%@";
    public static final int BUCKET_DIM = 0;
    public static final int BUCKET_MID = 1;
    public static final int BUCKET_BRIGHT = 2;
    public static final int BUCKET_COUNT = 3;
    /**
     * Per-bucket glyph size fractions, read through glyphWidthFraction and glyphHeightFraction;
     * the index must be 0 to 2.
     */
    private static final float[] BUCKET_WIDTH = {0.48f, 0.76f, 1.02f};
    private static final float[] BUCKET_HEIGHT = {0.52f, 0.80f, 1.08f};
    private int columns;
    private int rows;
    private int cells;
    private char[] composite = new char[0];
    /**
     * Bucket-major layout: bucket b's grid starts at offset b * cells, so each bucket holds only
     * its own glyphs on a blank background.
     */
    private char[] buckets = new char[0];
    /**
     * Nearest depth seen so far per cell; smaller is closer, and each frame starts it at infinity
     * so the first sample always wins.
     */
    private float[] depth = new float[0];
    private float[] luminance = new float[0];
    private float[] feather = new float[0];
    private float[] parameterU = new float[0];
    private float[] parameterV = new float[0];
    private float[] glyphScale = new float[0];
    private int[] cellAlpha = new int[0];
    /**
     * The four row arrays use index bucket * rows + row; rowAlpha holds a sum until the end of
     * resolve divides it by rowCount.
     */
    private int[] rowAlpha = new int[0];
    private int[] rowFirst = new int[0];
    private int[] rowLast = new int[0];
    private int[] rowCount = new int[0];
    /**
     * Reusable sample grid for one frame, indexed u * vSamples + v, and grown only when a larger
     * grid is needed.
     */
    private float[] surfaceX = new float[0];
    private float[] surfaceY = new float[0];
    private float[] surfaceZ = new float[0];
    /**
     * Bass level that persists between frames and eases toward each new reading.
     */
    private float smoothedBass;
    /**
     * Output slots of evaluate, which writes them instead of returning a value; read them before
     * the next evaluate call.
     */
    private float evaluatedX;
    private float evaluatedY;
    private float evaluatedZ;

    public static int recommendedColumnCount(int widthPixels) {
        // Aims for one column per 6.4 pixels, clamped to 240..300: 1920 px gives 300 and 1280 px
        // gives 200, which is raised to 240.
        return Math.max(240, Math.min(300, Math.round(widthPixels / 6.4f)));
    }

    public static float glyphWidthFraction(int bucket) {
        return BUCKET_WIDTH[bucket];
    }

    public static float glyphHeightFraction(int bucket) {
        return BUCKET_HEIGHT[bucket];
    }

    public void resize(int newColumns, int newRows) {
        // Sizes below 1 become 1. All buffers are replaced, so any earlier frame and per-cell
        // state is lost.
        columns = Math.max(1, newColumns);
        rows = Math.max(1, newRows);
        cells = columns * rows;
        composite = new char[cells];
        buckets = new char[cells * BUCKET_COUNT];
        depth = new float[cells];
        luminance = new float[cells];
        feather = new float[cells];
        parameterU = new float[cells];
        parameterV = new float[cells];
        glyphScale = new float[cells];
        cellAlpha = new int[cells];
        rowAlpha = new int[rows * BUCKET_COUNT];
        rowFirst = new int[rows * BUCKET_COUNT];
        rowLast = new int[rows * BUCKET_COUNT];
        rowCount = new int[rows * BUCKET_COUNT];
    }

    /** Renders one animation frame from spectrum bands, falling back to the overall energy when no bands are given. */
    public void render(float seconds, float[] fftBands, float signedField, float shimmerScale) {
        Arrays.fill(composite, ' ');
        Arrays.fill(buckets, ' ');
        Arrays.fill(depth, Float.POSITIVE_INFINITY);
        Arrays.fill(luminance, 0f);
        Arrays.fill(feather, 0f);

        // Bass is the mean of bands 0..2, with each band clamped to [0,1].
        float frequencyBass = average(fftBands, 0, 3);
        if (fftBands == null || fftBands.length == 0) frequencyBass = clamp01(signedField);
        // Rises fast and falls slowly: from 0.2 toward 0.6 it moves by 0.4 * 0.34 to 0.336, but
        // falling it moves only 8% of the gap.
        smoothedBass += (frequencyBass - smoothedBass) * (frequencyBass > smoothedBass ? 0.34f : 0.08f);
        // Treble is the mean of the last six bands, or of all of them when there are fewer than
        // six; it is 0 when no bands are given.
        float treble = average(fftBands, fftBands == null ? 0 : Math.max(0, fftBands.length - 6),
                fftBands == null ? 0 : fftBands.length);
        // shimmerScale 0 runs the animation at 0.2x speed and 1 runs it at full speed.
        float time = seconds * (0.2f + shimmerScale * 0.8f);

        // Samples the surface at roughly two thirds of the cell grid, with a floor of 200 by 112,
        // e.g. 240 columns gives 161, which is raised to 200.
        int uSamples = Math.max(200, Math.round(columns * 0.67f));
        int vSamples = Math.max(112, Math.round(rows * 0.67f));
        rasterize(uSamples, vSamples, time, smoothedBass);
        resolve(time, treble);
    }

    public char[] getCharacters() {
        return composite;
    }

    public char[] getBucketCharacters(int bucket) {
        // Returns the whole bucket-major array no matter which bucket is given; index it from
        // getBucketOffset(bucket).
        return buckets;
    }

    public int getBucketOffset(int bucket) {
        return bucket * cells;
    }

    public int getRowAlpha(int bucket, int row) {
        return rowAlpha[bucket * rows + row];
    }

    public int getRowFirstColumn(int bucket, int row) {
        return rowFirst[bucket * rows + row];
    }

    public int getRowLastColumn(int bucket, int row) {
        return rowLast[bucket * rows + row];
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getCellAlpha(int cellIndex) {
        return cellAlpha[cellIndex];
    }

    public float getCellGlyphScale(int cellIndex) {
        return glyphScale[cellIndex];
    }

    // Package-private accessors for per-cell state.
    float getCellFeather(int cellIndex) { return feather[cellIndex]; }
    float getCellLuminance(int cellIndex) { return luminance[cellIndex]; }
    float getCellDepth(int cellIndex) { return depth[cellIndex]; }
    float getCellParameterU(int cellIndex) { return parameterU[cellIndex]; }
    float getCellParameterV(int cellIndex) { return parameterV[cellIndex]; }
    float getSmoothedBass() { return smoothedBass; }
    /**
     * Fades the ribbon's long edges: 1 while |v| <= 0.72, 0 at |v| = 1, and 0.5 at |v| = 0.86.
     */
    static float edgeFeather(float parameterV) {
        return smoothStep(0f, 0.28f, 1f - Math.abs(parameterV));
    }
    /**
     * Normalizes the normal, then adds diffuse light from a fixed direction, a sharp specular
     * highlight (power 16), a rim term that is strongest where the normal lies in the screen
     * plane, and up to 0.35 of bass, clamped to [0,1].
     */
    static float shade(float normalX, float normalY, float normalZ, float bass) {
        float lengthInverse = inverseLength(normalX, normalY, normalZ);
        normalX *= lengthInverse;
        normalY *= lengthInverse;
        normalZ *= lengthInverse;
        float diffuse = Math.max(0f, 0.363f * normalX + 0.727f * normalY + 0.582f * normalZ);
        float halfway = normalX * 0.205f + normalY * 0.411f + normalZ * 0.888f;
        float specular = (float) Math.pow(Math.max(0f, halfway), 16f);
        float rim = (float) Math.pow(1f - Math.abs(normalZ), 2.5f);
        return clamp01(diffuse * 0.60f + specular * 0.50f + rim * 0.70f + clamp01(bass) * 0.35f);
    }

    /**
     * First pass fills the sample grid. A second pass is needed because normals take finite
     * differences against neighbouring samples.
     */
    private void rasterize(int uSamples, int vSamples, float time, float bass) {
        ensureSurfaceCapacity(uSamples * vSamples);
        float uStep = 1f / (uSamples - 1);
        float vStep = 2f / (vSamples - 1);
        for (int u = 0; u < uSamples; u++) {
            float parameterU = u * uStep;
            for (int v = 0; v < vSamples; v++) {
                float parameterV = -1f + v * vStep;
                evaluate(parameterU, parameterV, time, bass);
                int sample = u * vSamples + v;
                surfaceX[sample] = evaluatedX;
                surfaceY[sample] = evaluatedY;
                surfaceZ[sample] = evaluatedZ;
            }
        }
        for (int u = 0; u < uSamples; u++) {
            float parameterU = u * uStep;
            // The last row or column has no forward neighbour, so it steps back a sample and flips
            // the step's sign; this keeps each derivative pointing in the same direction.
            int nextU = u < uSamples - 1 ? u + 1 : u - 1;
            float uDirection = u < uSamples - 1 ? 1f : -1f;
            for (int v = 0; v < vSamples; v++) {
                float parameterV = -1f + v * vStep;
                int nextV = v < vSamples - 1 ? v + 1 : v - 1;
                float vDirection = v < vSamples - 1 ? 1f : -1f;
                int center = u * vSamples + v;
                int uSample = nextU * vSamples + v;
                int vSample = u * vSamples + nextV;
                float x = surfaceX[center];
                float y = surfaceY[center];
                float surfaceDepth = surfaceZ[center];
                float dxDu = (surfaceX[uSample] - x) / (uStep * uDirection);
                float dyDu = (surfaceY[uSample] - y) / (uStep * uDirection);
                float dzDu = (surfaceZ[uSample] - surfaceDepth) / (uStep * uDirection);
                float dxDv = (surfaceX[vSample] - x) / (vStep * vDirection);
                float dyDv = (surfaceY[vSample] - y) / (vStep * vDirection);
                float dzDv = (surfaceZ[vSample] - surfaceDepth) / (vStep * vDirection);
                // The cross product dP/du x dP/dv gives the normal; it is then flipped to face +z
                // so shading does not depend on which way the surface winds.
                float normalX = dyDu * dzDv - dzDu * dyDv;
                float normalY = dzDu * dxDv - dxDu * dzDv;
                float normalZ = dxDu * dyDv - dyDu * dxDv;
                if (normalZ < 0f) { normalX = -normalX; normalY = -normalY; normalZ = -normalZ; }
                // Maps x and y from [-1,1] into [0.03,0.97] of the grid, which leaves a small
                // margin.
                float screenX = 0.5f + x * 0.47f;
                float screenY = 0.5f + y * 0.47f;
                int column = (int) (screenX * columns);
                int row = (int) (screenY * rows);
                if (column < 0 || column >= columns || row < 0 || row >= rows) continue;
                float light = shade(normalX, normalY, normalZ, bass);
                float alpha = edgeFeather(parameterV);
                // A higher z gives a smaller depth and so counts as nearer in the depth test.
                float cellDepth = 2.6f - surfaceDepth;
                deposit(column, row, cellDepth, light, alpha, parameterU, parameterV);
                // Each sample paints a 2x2 block with slight dimming so the sparse sample grid
                // leaves no holes between cells.
                deposit(column + 1, row, cellDepth, light * 0.98f, alpha, parameterU, parameterV);
                deposit(column, row + 1, cellDepth, light * 0.98f, alpha, parameterU, parameterV);
                deposit(column + 1, row + 1, cellDepth, light * 0.95f, alpha, parameterU, parameterV);
            }
        }
    }

    private void ensureSurfaceCapacity(int requiredSamples) {
        // Capacity only grows; old contents don't matter because every slot up to the required
        // count is rewritten each frame.
        if (surfaceX.length >= requiredSamples) return;
        surfaceX = new float[requiredSamples];
        surfaceY = new float[requiredSamples];
        surfaceZ = new float[requiredSamples];
    }

    /**
     * u runs from 0 to 1 along the ribbon and v from -1 to 1 across it. Smoothstep masks blend
     * three parts: a flat strip while u is below about 0.28, a rippled middle from 0.27 to 0.74,
     * and an arc past 0.62 that sweeps summitAngle from 2.65 down to -1.0 radians.
     */
    private void evaluate(float u, float v, float time, float bass) {
        // Noise is remapped from [0,1) to [-1,1).
        float noise = valueNoise3(u * 1.8f, v * 1.8f, time * 0.3f) * 2f - 1f;
        float warp = 1f + smoothedBass * 0.4f;
        float fade = 1f - smoothStep(0.28f, 0.40f, u);
        float ribbonMask = smoothStep(0.27f, 0.40f, u) * (1f - smoothStep(0.62f, 0.74f, u));
        float bend = smoothStep(0.62f, 0.76f, u);
        float summit = clamp01((u - 0.62f) / 0.38f);
        float z = ((float) Math.sin(u * 2.5f * Math.PI + time * 1.2f) * 1.5f
                + (float) Math.cos(v * 4f - time * 0.8f) * 0.8f + noise * 1.2f) / 3.5f * 0.82f
                + (float) Math.sin(v * 2.7f + u * 8.2f + time * 0.55f) * ribbonMask * 0.46f
                + (float) Math.sin(summit * 3.4f + v * 2.1f - time * 0.32f) * bend * 0.28f;
        evaluatedZ = z * warp;
        float flatY = 1.16f - u * 2.24f + fade * (float) Math.sin(u * 7f + time * 0.42f) * 0.080f;
        float curvedY = 1.16f - u * 2.24f + ((float) Math.sin(u * 1.5f * Math.PI + time * 0.6f) * 0.12f
                + (float) Math.cos(v * 3f + time) * 0.08f) * ribbonMask;
        double summitAngle = 2.65f - summit * 3.65f;
        float summitX = 0.48f + (0.06f * v + 0.43f) * (float) Math.cos(summitAngle);
        float summitY = -0.32f + (0.05f * v + 0.40f) * (float) Math.sin(summitAngle);
        // Applies smoothstep to bend a second time so the swing into the arc eases in and out more
        // gently.
        float eased = bend * bend * (3f - 2f * bend);
        float cornerX = lerp(-1.12f + u * 2.24f, summitX, eased) + 0.29f * v
                + ribbonMask * v * (float) Math.sin(u * 7.1f + time * 0.4f) * 0.13f;
        evaluatedX = cornerX + noise * 0.018f;
        evaluatedY = lerp(lerp(flatY, curvedY, ribbonMask), summitY, eased) + lerp(0.28f, 0.17f, eased) * v
                + noise * 0.018f;
    }

    private void deposit(int column, int row, float cellDepth, float light, float alpha,
                         float u, float v) {
        if (column < 0 || column >= columns || row < 0 || row >= rows) return;
        int index = row * columns + column;
        // Depth test with a 0.01 tolerance: a clearly nearer sample wins, and a near tie goes to
        // the brighter one.
        if (cellDepth < depth[index] - 0.01f || (Math.abs(cellDepth - depth[index]) <= 0.01f
                && light > luminance[index])) {
            depth[index] = cellDepth;
            luminance[index] = light;
            feather[index] = alpha;
            parameterU[index] = u;
            parameterV[index] = v;
            // Equals (z + 1) / 2 clamped, so glyph scale ranges from 0.6 to 1.1; z = 0 gives
            // proximity 0.5 and scale 0.85.
            float proximity = clamp01((2.6f - cellDepth + 1f) * 0.5f);
            glyphScale[index] = 0.6f + proximity * 0.5f;
        }
    }

    private void resolve(float time, float treble) {
        // Sparkle seed that changes twelve times per unit of animation time.
        int frame = (int) (time * 12f);
        // Empty rows are left with first = columns and last = -1, so first > last marks a row with
        // no glyphs.
        Arrays.fill(rowFirst, columns);
        Arrays.fill(rowLast, -1);
        Arrays.fill(rowAlpha, 0);
        Arrays.fill(rowCount, 0);
        Arrays.fill(cellAlpha, 0);
        for (int index = 0; index < cells; index++) {
            float light = luminance[index];
            // Cells darker than 0.10, including cells that were never hit, stay blank.
            if (light < 0.10f) continue;
            int glyphIndex;
            // Example: light 0.5 in the middle band gives (0.15 / 0.40 * 4) = 1.5, cut to 1, so
            // glyphIndex is 4 and the bucket is mid. Each Math.min keeps the index inside its
            // band.
            if (light < 0.35f) glyphIndex = 1 + Math.min(1, (int) ((light - 0.10f) / 0.25f * 2f));
            else if (light < 0.75f) glyphIndex = 3 + Math.min(3, (int) ((light - 0.35f) / 0.40f * 4f));
            else glyphIndex = 7 + Math.min(2, (int) ((light - 0.75f) / 0.25f * 3f));

            int bucket = glyphIndex >= 7 ? BUCKET_BRIGHT : glyphIndex >= 4 ? BUCKET_MID : BUCKET_DIM;
            // Bright glyphs are dropped near the faded edges, where feather is below 0.82.
            if (bucket == BUCKET_BRIGHT && feather[index] < 0.82f) continue;
            // Ordered dither indexed by surface parameters, not screen position, so the pattern
            // stays fixed to the ribbon as it moves.
            int matrixColumn = (int) (parameterU[index] * 255f) & 7;
            int matrixRow = (int) ((parameterV[index] + 1f) * 63.5f) & 7;
            int threshold = BAYER_8X8[matrixRow * 8 + matrixColumn];
            float ditherThreshold = (threshold + 0.5f) / 64f;
            float cellFeather = feather[index];
            // Dithering applies only at the outermost edge (feather < 0.15), where it thins out
            // the darker, more faded cells.
            if (cellFeather < 0.15f && (0.42f + 0.5f * light) * (0.72f + 0.28f * cellFeather) <= ditherThreshold) {
                continue;
            }
            if (bucket == BUCKET_BRIGHT && treble > 0.05f) {
                int sparkle = hash(index, frame, 91);
                // Treble 0.5 replaces the glyph in about 36 of 256 bright cells with a random one
                // of the top three levels.
                if ((sparkle & 0xff) < 72f * treble) glyphIndex = 7 + Math.abs(sparkle % 3);
            }
            char glyph = RAMP.charAt(glyphIndex);
            // Base alpha per bucket before feathering: bright 220..255, mid 100..180 and dim
            // 25..90 over each bucket's light range.
            int alpha = bucket == BUCKET_BRIGHT ? (int) (light * 35f + 220f)
                    : bucket == BUCKET_MID ? (int) (light * 80f + 100f)
                    : (int) (light * 65f + 25f);
            alpha = (int) (alpha * feather[index]);
            if (alpha <= 0) continue;
            buckets[bucket * cells + index] = glyph;
            composite[index] = glyph;
            cellAlpha[index] = Math.min(255, alpha);
            int row = index / columns;
            int column = index - row * columns;
            int rowIndex = bucket * rows + row;
            rowFirst[rowIndex] = Math.min(rowFirst[rowIndex], column);
            rowLast[rowIndex] = Math.max(rowLast[rowIndex], column);
            rowCount[rowIndex]++;
            rowAlpha[rowIndex] += alpha;
        }
        for (int index = 0; index < rowAlpha.length; index++) {
            // Turns each row's summed alpha into its mean over drawn cells; rows with no cells
            // keep 0.
            if (rowCount[index] > 0) rowAlpha[index] /= rowCount[index];
        }
    }

    private static float average(float[] values, int from, int to) {
        // Returns 0 for null input, an empty range or a start past the end; the end is clipped to
        // the array length.
        if (values == null || from >= to || from >= values.length) return 0f;
        to = Math.min(to, values.length);
        float sum = 0f;
        for (int i = from; i < to; i++) sum += clamp01(values[i]);
        return sum / (to - from);
    }

    /**
     * Value noise in [0,1): hashed lattice corners are blended with smoothstep-faded fractions,
     * first along x, then y, then z.
     */
    private static float valueNoise3(float x, float y, float z) {
        int x0 = floor(x), y0 = floor(y), z0 = floor(z);
        float xFraction = x - x0, yFraction = y - y0, zFraction = z - z0;
        xFraction = xFraction * xFraction * (3f - 2f * xFraction);
        yFraction = yFraction * yFraction * (3f - 2f * yFraction);
        zFraction = zFraction * zFraction * (3f - 2f * zFraction);
        float y0z0 = lerp(hashUnit(x0, y0, z0), hashUnit(x0 + 1, y0, z0), xFraction);
        float y1z0 = lerp(hashUnit(x0, y0 + 1, z0), hashUnit(x0 + 1, y0 + 1, z0), xFraction);
        float y0z1 = lerp(hashUnit(x0, y0, z0 + 1), hashUnit(x0 + 1, y0, z0 + 1), xFraction);
        float y1z1 = lerp(hashUnit(x0, y0 + 1, z0 + 1), hashUnit(x0 + 1, y0 + 1, z0 + 1), xFraction);
        return lerp(lerp(y0z0, y1z0, yFraction), lerp(y0z1, y1z1, yFraction), zFraction);
    }

    private static final int[] BAYER_8X8 = {
            0, 32, 8, 40, 2, 34, 10, 42, 48, 16, 56, 24, 50, 18, 58, 26,
            12, 44, 4, 36, 14, 46, 6, 38, 60, 28, 52, 20, 62, 30, 54, 22,
            3, 35, 11, 43, 1, 33, 9, 41, 51, 19, 59, 27, 49, 17, 57, 25,
            15, 47, 7, 39, 13, 45, 5, 37, 63, 31, 55, 23, 61, 29, 53, 21
    };

    private static float hashUnit(int x, int y, int z) {
        // Clears the sign bit and divides by 2^31, which gives a value in [0,1).
        return (hash(x, y, z) & 0x7fffffff) / 2147483648f;
    }

    private static float smoothStep(float edge0, float edge1, float value) {
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    private static float inverseLength(float x, float y, float z) {
        // The 1e-6 keeps a zero-length normal from dividing by zero.
        return 1f / (float) Math.sqrt(x * x + y * y + z * z + 1e-6f);
    }

    private static float clamp01(float value) { return value < 0f ? 0f : Math.min(value, 1f); }

    private static int floor(float value) {
        int truncated = (int) value;
        // Fixes the cast's truncation toward zero for negatives: -1.5 truncates to -1, and since
        // -1.5 < -1 it returns -2.
        return value < truncated ? truncated - 1 : truncated;
    }

    private static int hash(int x, int y, int z) {
        // Integer hash: the products wrap in 32-bit arithmetic, and the xor-shift-multiply rounds
        // spread high bits into low ones.
        int result = x * 521288629 ^ y * 1597334677 ^ z * 1821285621;
        result = (result ^ (result >>> 16)) * 0x7feb352d;
        result = (result ^ (result >>> 15)) * 0x846ca68b;
        return result ^ (result >>> 16);
    }

    private static float lerp(float a, float b, float fraction) { return a + (b - a) * fraction; }
}
