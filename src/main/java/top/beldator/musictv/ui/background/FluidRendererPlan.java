package top.beldator.musictv.ui.background;

/**
 * Pure resource-layout plans for the fluid renderer.  Keeping these contracts
 * outside the GL implementation makes them testable without an OpenGL context.
 */
final class FluidRendererPlan {

    /**
     * Three vec4 of four 4-byte floats give 48 bytes, so PARTICLE_FLOAT_COUNT is 12.
     */
    static final int PARTICLE_STRIDE_BYTES = 48;
    static final int PARTICLE_VEC4_COUNT = 3;
    static final int PARTICLE_FLOAT_COUNT =
            PARTICLE_STRIDE_BYTES / Float.BYTES;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long UNSET_FRAME_TIME = Long.MIN_VALUE;

    // Control points of the plume's cubic Bezier curve in normalized coordinates.
    private static final float[] PLUME_START = {0.02f, 0.70f};
    private static final float[] PLUME_CONTROL_A = {0.22f, 0.86f};
    private static final float[] PLUME_CONTROL_B = {0.58f, 0.26f};
    private static final float[] PLUME_END = {0.98f, 0.58f};

    private FluidRendererPlan() {
    }

    /**
     * Returns {@code particleCount} interleaved particles of three {@code vec4}
     * each, placed along the plume curve.  The pure integer hashes keep the
     * result deterministic: equal particle count always means equal data.
     */
    static float[] createInitialParticles(int particleCount) {
        if (particleCount <= 0) {
            throw new IllegalArgumentException("Particle count must be positive");
        }
        // Per particle the three vec4 are (x, y, 0, 0), (0.24..0.72, 0, 0, 18..34) and (phase, 0,
        // 0, 0). The ranges follow from unitHash lying strictly inside (0, 1).
        float[] particles = new float[particleCount * PARTICLE_FLOAT_COUNT];
        for (int i = 0; i < particleCount; i++) {
            int base = i * PARTICLE_FLOAT_COUNT;
            float phaseHash = unitHash(i, 0x4F1BBCDC);
            // Particle i lands inside (i/n, (i+1)/n), so the curve is covered evenly. For n = 4
            // and i = 1, t lies in (0.25, 0.5).
            float t = (i + unitHash(i, 0x94D049BB)) / particleCount;
            float[] point = cubicBezier(t);
            float[] tangent = cubicBezierTangent(t);
            float tangentLength = (float) Math.hypot(tangent[0], tangent[1]);
            // The normal is the unit tangent turned 90 degrees counter-clockwise.
            float normalX = -tangent[1] / tangentLength;
            float normalY = tangent[0] / tangentLength;
            // Sum of four hashes gives a centered, roughly bell-shaped offset
            // across the curve; the band narrows along the curve.
            float lateralRadius = (unitHash(i, 0x369DEA0F)
                    + unitHash(i, 0x7F4A7C15)
                    + unitHash(i, 0x6A09E667)
                    + unitHash(i, 0xBB67AE85) - 2f)
                    * (0.13f - 0.055f * t + 0.035f * Math.abs(t - 0.58f));
            // Jitter along the tangent stays within plus or minus 0.006.
            float along = (unitHash(i, 0x3C6EF372) - 0.5f) * 0.012f;

            // The band factor is about 0.150 at t=0, 0.098 at t=0.58 and 0.090 at t=1. The lateral
            // offset stays below twice that factor.
            float x = point[0] + normalX * lateralRadius
                    + tangent[0] / tangentLength * along;
            float y = point[1] + normalY * lateralRadius
                    + tangent[1] / tangentLength * along;
            // Clamping keeps positions in the unit square. Particles pushed past an edge end up on
            // that edge.
            particles[base] = clamp01(x);
            particles[base + 1] = clamp01(y);
            particles[base + 2] = 0f;
            particles[base + 3] = 0f;
            particles[base + 4] = unitHash(i, 0xA54FF53A) * 0.48f + 0.24f;
            particles[base + 5] = 0f;
            particles[base + 6] = 0f;
            particles[base + 7] = unitHash(i, 0x510E527F) * 16f + 18f;
            particles[base + 8] = phaseHash;
            particles[base + 9] = 0f;
            particles[base + 10] = 0f;
            particles[base + 11] = 0f;
        }
        return particles;
    }

    /**
     * The four Bernstein weights sum to 1. t=0 gives PLUME_START and t=1 gives PLUME_END.
     */
    private static float[] cubicBezier(float t) {
        float inv = 1f - t;
        float b0 = inv * inv * inv;
        float b1 = 3f * inv * inv * t;
        float b2 = 3f * inv * t * t;
        float b3 = t * t * t;
        return new float[]{
                b0 * PLUME_START[0] + b1 * PLUME_CONTROL_A[0]
                        + b2 * PLUME_CONTROL_B[0] + b3 * PLUME_END[0],
                b0 * PLUME_START[1] + b1 * PLUME_CONTROL_A[1]
                        + b2 * PLUME_CONTROL_B[1] + b3 * PLUME_END[1]
        };
    }

    /**
     * This is the derivative of cubicBezier with respect to t. Only its direction is used.
     */
    private static float[] cubicBezierTangent(float t) {
        float inv = 1f - t;
        float d0 = 3f * inv * inv;
        float d1 = 6f * inv * t;
        float d2 = 3f * t * t;
        return new float[]{
                d0 * (PLUME_CONTROL_A[0] - PLUME_START[0])
                        + d1 * (PLUME_CONTROL_B[0] - PLUME_CONTROL_A[0])
                        + d2 * (PLUME_END[0] - PLUME_CONTROL_B[0]),
                d0 * (PLUME_CONTROL_A[1] - PLUME_START[1])
                        + d1 * (PLUME_CONTROL_B[1] - PLUME_CONTROL_A[1])
                        + d2 * (PLUME_END[1] - PLUME_CONTROL_B[1])
        };
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /** Pass count of one flow step: the pressure iterations plus three fixed passes. */
    static int flowStepPassCount(int pressureIterations) {
        if (pressureIterations <= 0) {
            throw new IllegalArgumentException("Pressure iteration count must be positive");
        }
        // QUALITY's 10 iterations give 13 passes.
        return pressureIterations + 3;
    }

    /** Pass count of one flow step plus two fast steps, each with its surface pass. */
    static int twoFastStepPassCount(int pressureIterations) {
        // With 10 iterations this is 13 + (4 + 1) * 2 = 23 passes.
        return flowStepPassCount(pressureIterations)
                + (fastStepPassCount() + surfacePassCount()) * 2;
    }

    /** Records whether RG16F velocity and R16F scalar render targets are usable. */
    static SimulationFormatPlan simulationFormatPlan(
            boolean rg16fRenderable, boolean r16fRenderable) {
        return new SimulationFormatPlan(rg16fRenderable, r16fRenderable);
    }

    /** Scales the surface down, keeping its aspect ratio, to fit within the maximum. */
    static RenderSize cappedRenderSize(
            int surfaceWidth,
            int surfaceHeight,
            int maxWidth,
            int maxHeight) {
        if (surfaceWidth <= 0 || surfaceHeight <= 0
                || maxWidth <= 0 || maxHeight <= 0) {
            throw new IllegalArgumentException("Render dimensions must be positive");
        }
        // The scale is capped at 1, so the surface is never enlarged. A 1920x1080 view with a
        // 960x540 cap scales by 0.5. A 1280x1080 view takes the stricter 0.5 and becomes 640x540.
        double scale = Math.min(1.0d,
                Math.min(maxWidth / (double) surfaceWidth,
                        maxHeight / (double) surfaceHeight));
        return new RenderSize(
                Math.max(1, (int) Math.round(surfaceWidth * scale)),
                Math.max(1, (int) Math.round(surfaceHeight * scale)));
    }

    static int fastStepPassCount() {
        return 4;
    }

    static int surfacePassCount() {
        return 1;
    }

    private static float unitHash(int value, int salt) {
        // An integer bit mixer: xor-shifts and odd multipliers spread every input bit across the
        // result.
        int mixed = value ^ salt;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        // The 24 low bits fit a float mantissa exactly. Adding 0.5 keeps the result strictly
        // between 0 and 1.
        return ((mixed & 0x00ff_ffff) + 0.5f) / 16_777_216f;
    }

    static final class SimulationFormatPlan {
        final boolean narrowVelocity;
        final boolean narrowScalar;

        SimulationFormatPlan(boolean narrowVelocity, boolean narrowScalar) {
            this.narrowVelocity = narrowVelocity;
            this.narrowScalar = narrowScalar;
        }
    }

    static final class RenderSize {
        final int width;
        final int height;

        RenderSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Runs a flow step once every {@code divisor} calls.  The first call
     * always runs one.
     */
    static final class FlowCadence {
        private final int divisor;
        private int stepsUntilFlow;

        FlowCadence(int divisor) {
            if (divisor <= 0) {
                throw new IllegalArgumentException("Flow divisor must be positive");
            }
            this.divisor = divisor;
        }

        /**
         * Divisor 2 yields true, false, true, false. Divisor 1 always yields true.
         */
        boolean shouldRunFlowStep() {
            if (stepsUntilFlow > 0) {
                --stepsUntilFlow;
                return false;
            }
            stepsUntilFlow = divisor - 1;
            return true;
        }

        void reset() {
            // The next call runs a flow step.
            stepsUntilFlow = 0;
        }
    }

    /**
     * Main-thread display-frame gate for the on-demand renderer.  Measuring
     * elapsed durations keeps the target frame rate regardless of the display
     * refresh rate.
     */
    static final class FrameCadence {
        private final long intervalNanos;
        private final long timestampToleranceNanos;
        private long accumulatedNanos;
        private long previousFrameNanos = UNSET_FRAME_TIME;

        FrameCadence(int framesPerSecond) {
            // The upper bound keeps intervalNanos at least 1.
            if (framesPerSecond <= 0 || framesPerSecond > NANOS_PER_SECOND) {
                throw new IllegalArgumentException("Frame rate must be positive");
            }
            intervalNanos = NANOS_PER_SECOND / framesPerSecond;
            // Allow frame timestamps to fall slightly short of the interval.
            timestampToleranceNanos = Math.min(1_000_000L, intervalNanos / 20L);
        }

        boolean shouldRender(long frameTimeNanos) {
            if (previousFrameNanos == UNSET_FRAME_TIME) {
                previousFrameNanos = frameTimeNanos;
                return true;
            }
            long deltaNanos = frameTimeNanos - previousFrameNanos;
            previousFrameNanos = frameTimeNanos;
            // A timestamp going backwards drops the accumulated time instead of rendering.
            if (deltaNanos < 0L) {
                accumulatedNanos = 0L;
                return false;
            }
            if (deltaNanos == 0L) {
                return false;
            }
            if (deltaNanos >= intervalNanos * 2L) {
                // After a long stall render once, without catching up on
                // the missed frames.
                accumulatedNanos = intervalNanos;
            } else {
                accumulatedNanos += deltaNanos;
            }
            if (accumulatedNanos + timestampToleranceNanos < intervalNanos) {
                return false;
            }
            // The excess carries over to keep the average rate. A shortfall within the tolerance
            // is dropped, not owed. At 30 fps on a 60 Hz display, two 16_666_667 ns deltas render
            // once and carry 1 ns.
            accumulatedNanos = Math.max(0L, accumulatedNanos - intervalNanos);
            return true;
        }
    }
}
