/*
 * Stores the chosen BackendMode by its enum name in a private SharedPreferences file. It reads
 * back NONE for a missing or unrecognized name and writes NONE for null.
 */
package top.beldator.musictv.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The backend the user chose: NONE until a connection or a source has been set up. */
public final class BackendPreferences {

    private static final String PREFS_NAME = "MugglesBackend";
    private static final String KEY_MODE = "backend_mode";

    private BackendPreferences() {}

    public static BackendMode getMode(Context context) {
        String stored = prefs(context).getString(KEY_MODE, null);
        // Matching names in a loop instead of calling valueOf keeps an unknown or null stored
        // string from throwing.
        for (BackendMode mode : BackendMode.values()) {
            if (mode.name().equals(stored)) return mode;
        }
        return BackendMode.NONE;
    }

    public static void setMode(Context context, BackendMode mode) {
        // apply writes to disk in the background, but a getMode right after already sees the new
        // value in memory.
        prefs(context).edit().putString(KEY_MODE, (mode == null ? BackendMode.NONE : mode).name()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context keeps the preferences object from holding on to an
        // activity passed in as context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
