/*
 * Holds the most recent spectrum frame shared between the audio analyzer, which writes through
 * publish, and any number of readers, which poll copyLatest. Every method locks the instance, so a
 * reader never sees bands from one window mixed with the level of another. A generation counter is
 * bumped on each publish and clear, so a reader can compare snapshots to tell whether anything new
 * has arrived.
 */
package top.beldator.musictv.player.audio;

import java.util.Arrays;

/**
 * Synchronized handoff of the latest spectrum bands and level from the analyzer to readers.
 */
public final class PlaybackSpectrumBus {
    public static final int BAND_COUNT = 24;
    private static final PlaybackSpectrumBus SHARED = new PlaybackSpectrumBus();

    public static final class Snapshot {
        public long generation;
        public long timestampNanos;
        public float level;
    }

    private final float[] bands = new float[BAND_COUNT];
    private long generation;
    private long timestampNanos;
    private float level;

    public static PlaybackSpectrumBus getShared() { return SHARED; }

    /**
     * Returns how many bands were copied, at most BAND_COUNT. With a null destination it returns 0
     * and leaves the snapshot untouched. The snapshot itself is optional.
     */
    public synchronized int copyLatest(float[] destination, Snapshot snapshot) {
        if (destination == null) {
            return 0;
        }
        int count = Math.min(destination.length, BAND_COUNT);
        System.arraycopy(bands, 0, destination, 0, count);
        if (snapshot != null) {
            snapshot.generation = generation;
            snapshot.timestampNanos = timestampNanos;
            snapshot.level = level;
        }
        return count;
    }

    synchronized void publish(float[] sourceBands, float sourceLevel, long sourceNanos) {
        // sourceBands must hold at least BAND_COUNT values.
        System.arraycopy(sourceBands, 0, bands, 0, BAND_COUNT);
        level = clamp01(sourceLevel);
        timestampNanos = sourceNanos;
        ++generation;
    }

    public synchronized void clear() {
        Arrays.fill(bands, 0f);
        level = 0f;
        timestampNanos = 0L;
        // Clearing also advances the generation, so readers notice the reset as a change.
        ++generation;
    }

    private static float clamp01(float value) {
        if (value < 0f) {
            return 0f;
        }
        return Math.min(value, 1f);
    }
}
