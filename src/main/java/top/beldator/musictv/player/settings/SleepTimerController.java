package top.beldator.musictv.player.settings;

import android.os.Handler;

/**
 * Pauses playback after a number of minutes (counted down once a minute on the handler) or after
 * a number of songs (counted by onNaturalCompletion). Each change is published to the listener.
 */
public final class SleepTimerController {
    private static final long MINUTE_MS = 60_000L;

    public interface Listener {
        void pausePlayback();

        void publish(SleepTimerContract.State state);
    }

    private final Handler handler;
    private final Listener listener;
    private final Runnable minuteTick = this::onMinuteElapsed;
    private String mode = SleepTimerContract.MODE_OFF;
    private int value;
    private int remaining;

    public SleepTimerController(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Returns false, leaving the timer unchanged, for an unknown mode or a count below one. */
    public boolean set(String mode, int value) {
        boolean off = SleepTimerContract.MODE_OFF.equals(mode);
        if (!off && !SleepTimerContract.MODE_MINUTES.equals(mode)
                && !SleepTimerContract.MODE_SONGS.equals(mode)) {
            return false;
        }
        if (!off && value < 1) {
            return false;
        }
        handler.removeCallbacks(minuteTick);
        this.mode = mode;
        this.value = off ? 0 : value;
        this.remaining = this.value;
        if (SleepTimerContract.MODE_MINUTES.equals(mode)) {
            handler.postDelayed(minuteTick, MINUTE_MS);
        }
        listener.publish(snapshot());
        return true;
    }

    public SleepTimerContract.State snapshot() {
        return new SleepTimerContract.State(mode, value, remaining);
    }

    public void onNaturalCompletion() {
        if (SleepTimerContract.MODE_SONGS.equals(mode)) {
            countDown();
        }
    }

    public void close() {
        handler.removeCallbacks(minuteTick);
    }

    private void onMinuteElapsed() {
        if (countDown()) {
            handler.postDelayed(minuteTick, MINUTE_MS);
        }
    }

    /** Returns true while the timer keeps running. */
    private boolean countDown() {
        remaining--;
        if (remaining > 0) {
            listener.publish(snapshot());
            return true;
        }
        mode = SleepTimerContract.MODE_OFF;
        value = 0;
        remaining = 0;
        listener.pausePlayback();
        listener.publish(snapshot());
        return false;
    }
}
