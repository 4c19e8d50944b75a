/*
 * Turns wall-clock deltas into a whole number of fixed simulation steps. The first advance only
 * records the time. Later calls add the delta, capped at maxSteps × stepNanos, and return at most
 * maxSteps whole steps, carrying the remainder into the next call. A backward clock drops the
 * carried time, and simulationTimeNanos sums only the steps handed out.
 */
package top.beldator.musictv.ui.background;

/**
 * Converts device-clock movement into bounded fixed simulation steps.
 */
final class FluidSimulationClock {
    private static final long UNSET_WALL_TIME = Long.MIN_VALUE;

    private final long stepNanos;
    private final int maxSteps;
    private long wallTimeNanos = UNSET_WALL_TIME;
    private long accumulatedNanos;
    private long simulationTimeNanos;

    FluidSimulationClock(long stepNanos, int maxSteps) {
        if (stepNanos <= 0L || maxSteps <= 0) {
            throw new IllegalArgumentException("Simulation step and limit must be positive");
        }
        this.stepNanos = stepNanos;
        this.maxSteps = maxSteps;
    }

    /**
     * Rebases the clock and drops carried time, so the interval before nowNanos is never
     * simulated.
     */
    void resetWallTime(long nowNanos) {
        wallTimeNanos = nowNanos;
        accumulatedNanos = 0L;
    }

    int advance(long nowNanos) {
        if (wallTimeNanos == UNSET_WALL_TIME) {
            resetWallTime(nowNanos);
            return 0;
        }
        long deltaNanos = nowNanos - wallTimeNanos;
        wallTimeNanos = nowNanos;
        if (deltaNanos < 0L) {
            accumulatedNanos = 0L;
            return 0;
        }
        if (deltaNanos == 0L) {
            return 0;
        }

        long maxAdvanceNanos = stepNanos * maxSteps;
        // Example: step 10M, maxSteps 3, a 100M stall with 5M carried adds only 30M, giving 35M, 3
        // steps and 5M left over.
        accumulatedNanos += Math.min(deltaNanos, maxAdvanceNanos);
        int steps = (int) Math.min(accumulatedNanos / stepNanos, maxSteps);
        // steps × stepNanos is computed in long, because stepNanos is long.
        accumulatedNanos -= steps * stepNanos;
        simulationTimeNanos += steps * stepNanos;
        return steps;
    }

    float stepSeconds() {
        return stepNanos / 1_000_000_000f;
    }

    /** Total simulated time in seconds. */
    double simulationTimeSeconds() {
        return simulationTimeNanos / 1_000_000_000.0d;
    }
}
