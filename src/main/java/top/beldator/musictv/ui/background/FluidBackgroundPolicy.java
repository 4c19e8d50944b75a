/*
 * Defines two fixed render profiles and picks one from the browse motion setting: REDUCED only for
 * the REDUCED setting, and QUALITY for every other value, including STILL. Each Profile bundles
 * buffer sizes, particle count, frame rate and simulation timing, and derives step lengths in
 * seconds from its nanosecond step. supportsGlesVersion gates the whole background on the device's
 * OpenGL ES version.
 */
package top.beldator.musictv.ui.background;

import top.beldator.musictv.settings.AppSettingsPreferences;

/**
 * Render profiles for the particle ribbon background.  {@code QUALITY} runs at
 * 60 frames per second; {@code REDUCED} lowers particle count, texture sizes
 * and the frame cadence to 30 frames per second.
 */
public final class FluidBackgroundPolicy {

    /**
     * 16_666_667 ns is one 60 Hz step, about 0.0167 s; with flowStepDivisor 2 a flow step spans
     * about 0.0333 s, the same as REDUCED's single 30 Hz step.
     */
    public static final Profile QUALITY = new Profile(
            384, 216, 960, 540, 960, 540, 65_536,
            60, 16_666_667L,
            1, 2, 10);

    /**
     * 1_000_000_000L / 30L uses integer division and gives 33_333_333 ns.
     */
    public static final Profile REDUCED = new Profile(
            256, 144, 640, 360, 640, 360, 32_768,
            30, 1_000_000_000L / 30L,
            1, 1, 10);

    private FluidBackgroundPolicy() {
    }

    static Profile profileFor(AppSettingsPreferences.BrowseMotion motion) {
        // This is an equality test, so a null motion also yields QUALITY.
        return motion == AppSettingsPreferences.BrowseMotion.REDUCED ? REDUCED : QUALITY;
    }

    /**
     * reqGlEsVersion packs the major version into the upper 16 bits and the minor into the lower
     * ones, so 3.1 (0x30001) and later pass while 2.0 (0x20000) fails.
     */
    static boolean supportsGlesVersion(int reqGlEsVersion) {
        // Requires OpenGL ES 3.0.
        return reqGlEsVersion >= 0x0003_0000;
    }

    /** Immutable quality profile consumed by the renderer and view scheduler. */
    public static final class Profile {
        public final int carrierWidth;
        public final int carrierHeight;
        public final int depositWidth;
        public final int depositHeight;
        public final int surfaceTargetMaxWidth;
        public final int surfaceTargetMaxHeight;
        public final int particleCount;
        public final int framesPerSecond;
        public final long simulationStepNanos;
        public final int maxSimulationStepsPerFrame;
        public final int flowStepDivisor;
        public final int pressureIterations;

        Profile(int carrierWidth, int carrierHeight,
                int depositWidth, int depositHeight,
                int surfaceTargetMaxWidth, int surfaceTargetMaxHeight,
                int particleCount,
                int framesPerSecond, long simulationStepNanos,
                int maxSimulationStepsPerFrame,
                int flowStepDivisor, int pressureIterations) {
            this.carrierWidth = carrierWidth;
            this.carrierHeight = carrierHeight;
            this.depositWidth = depositWidth;
            this.depositHeight = depositHeight;
            this.surfaceTargetMaxWidth = surfaceTargetMaxWidth;
            this.surfaceTargetMaxHeight = surfaceTargetMaxHeight;
            this.particleCount = particleCount;
            this.framesPerSecond = framesPerSecond;
            this.simulationStepNanos = simulationStepNanos;
            this.maxSimulationStepsPerFrame = maxSimulationStepsPerFrame;
            this.flowStepDivisor = flowStepDivisor;
            this.pressureIterations = pressureIterations;
        }

        public float simulationStepSeconds() {
            // Float division, so 16_666_667 ns becomes about 0.016666668 s.
            return simulationStepNanos / 1_000_000_000f;
        }

        public float flowStepSeconds() {
            // Multiplies the step by flowStepDivisor, for example about 0.0167 s × 2 ≈ 0.0333 s
            // for QUALITY.
            return simulationStepSeconds() * flowStepDivisor;
        }
    }
}
