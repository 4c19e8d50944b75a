package top.beldator.musictv.player.settings;

import android.os.Bundle;

/**
 * The sleep timer state exchanged over the session's "settings/sleep/*" custom commands. Mode is
 * "off", "minutes" or "songs"; value is what was chosen, remaining what is left of it.
 */
public final class SleepTimerContract {
    public static final String MODE_OFF = "off";
    public static final String MODE_MINUTES = "minutes";
    public static final String MODE_SONGS = "songs";
    private static final String KEY_MODE = "sleep_mode";
    private static final String KEY_VALUE = "sleep_value";
    private static final String KEY_REMAINING = "sleep_remaining";

    private SleepTimerContract() {
    }

    public static final class State {
        public final String mode;
        public final int value;
        public final int remaining;

        public State(String mode, int value, int remaining) {
            this.mode = mode;
            this.value = value;
            this.remaining = remaining;
        }
    }

    public static Bundle encode(State state) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MODE, state.mode);
        bundle.putInt(KEY_VALUE, state.value);
        bundle.putInt(KEY_REMAINING, state.remaining);
        return bundle;
    }

    /** A null or empty bundle reads as the timer being off. */
    public static State decode(Bundle bundle) {
        if (bundle == null) {
            return new State(MODE_OFF, 0, 0);
        }
        return new State(bundle.getString(KEY_MODE, MODE_OFF),
                bundle.getInt(KEY_VALUE), bundle.getInt(KEY_REMAINING));
    }
}
