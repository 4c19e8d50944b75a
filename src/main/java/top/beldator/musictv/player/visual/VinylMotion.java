/*
 * Tracks a record's rotation angle, spin speed and tonearm position, stepped forward by elapsed
 * milliseconds. setPlaying switches the mode. While playing, advance turns the record at a fixed
 * rate; after a stop, the speed falls at a constant rate until it reaches zero. The tonearm moves
 * linearly toward 1 while playing and toward 0 otherwise. isAnimating reports whether further
 * advance calls would still change the state.
 */
package top.beldator.musictv.player.visual;

/** Deterministic rotation and tonearm progress for the vinyl visual. */
final class VinylMotion {
    /** One physical revolution every 20 seconds. */
    static final float PLAYBACK_DEGREES_PER_MILLISECOND = 360f / 20_000f;

    /** Constant magnitude only while slowing to a stop. */
    private static final float STOP_DURATION_MILLIS = 720f;
    /**
     * Deceleration in degrees per ms²; from 0.018 deg/ms it reaches zero after 0.018 / 2.5e-5 =
     * 720 ms.
     */
    private static final float STOP_ACCELERATION = 2.5e-05f;
    /**
     * A full tonearm swing between 0 and 1 takes 460 ms.
     */
    private static final float TONEARM_TRAVEL_MILLIS = 460f;

    private boolean playing;
    private float angularVelocity;
    private float tonearmProgress;
    private double angleDegrees;

    void setPlaying(final boolean nextPlaying) {
        playing = nextPlaying;
        if (nextPlaying) angularVelocity = PLAYBACK_DEGREES_PER_MILLISECOND;
    }

    void advance(final long elapsedMillis) {
        if (elapsedMillis <= 0L) return;
        if (playing) {
            angularVelocity = PLAYBACK_DEGREES_PER_MILLISECOND;
            angleDegrees += elapsedMillis * 360d / 20_000d;
        } else if (angularVelocity > 0f) {
            // Deceleration is limited to the time left before stopping, and the angle grows by the
            // trapezoid area. For example, 1000 ms at 0.018 deg/ms uses 720 ms and adds 0.5 ×
            // 0.018 × 720 = 6.48°.
            final float decelerationDuration = Math.min(elapsedMillis,
                    angularVelocity / STOP_ACCELERATION);
            final float nextAngularVelocity = Math.max(0f, angularVelocity -
                    STOP_ACCELERATION * decelerationDuration);
            angleDegrees += 0.5f * (angularVelocity + nextAngularVelocity)
                    * decelerationDuration;
            angularVelocity = nextAngularVelocity;
        }

        final float target = playing ? 1f : 0f;
        final float endStep = elapsedMillis / TONEARM_TRAVEL_MILLIS;
        if (tonearmProgress < target) {
            tonearmProgress = Math.min(target, tonearmProgress + endStep);
        } else if (tonearmProgress > target) {
            tonearmProgress = Math.max(target, tonearmProgress - endStep);
        }
        // Wraps the angle into [0, 360).
        angleDegrees %= 360d;
        if (angleDegrees < 0d) angleDegrees += 360d;
    }

    boolean isAnimating() {
        final float target = playing ? 1f : 0f;
        return playing || angularVelocity > 0f || tonearmProgress != target;
    }

    float getAngleDegrees() { return (float) angleDegrees; }
    float getAngularVelocity() { return angularVelocity; }
    float getTonearmProgress() { return tonearmProgress; }
}
