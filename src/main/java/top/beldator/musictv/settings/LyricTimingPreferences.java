/*
 * Keeps per-song lyric timing offsets in milliseconds, one long per song under a prefixed key.
 * Only non-zero offsets are stored, so an absent key means no adjustment.
 */
package top.beldator.musictv.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** Device-local, per-track lyric offset store keyed by source/id pairs. */
public final class LyricTimingPreferences {

    private static final String PREFS_NAME = "LyricTimingPrefs";
    private static final String KEY_PREFIX = "lyric_timing_";

    private final SharedPreferences preferences;

    public LyricTimingPreferences(Context context) {
        this(context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    LyricTimingPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public long getAdjustmentMs(String source, String songId) {
        try {
            // Returns 0 when the key is absent or holds a non-long value.
            return preferences.getLong(songKey(source, songId), 0L);
        } catch (ClassCastException ignored) {
            return 0L;
        }
    }

    public void setAdjustmentMs(String source, String songId, long adjustmentMs) {
        SharedPreferences.Editor editor = preferences.edit();
        String key = songKey(source, songId);
        // Zero removes the entry rather than storing it, which keeps count equal to the number of
        // adjusted songs.
        if (adjustmentMs == 0L) {
            editor.remove(key);
        } else {
            editor.putLong(key, adjustmentMs);
        }
        editor.apply();
    }

    public int count() {
        int count = 0;
        // Skips other keys and any prefixed entry that is not a non-zero long.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_PREFIX)
                    && entry.getValue() instanceof Long
                    && (Long) entry.getValue() != 0L) {
                count++;
            }
        }
        return count;
    }

    public void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        // Removes prefixed keys of any value type in a single apply, leaving other keys untouched.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX)) editor.remove(key);
        }
        editor.apply();
    }

    private static String songKey(String source, String songId) {
        // Null parts become empty; for example, source "kw" and id "42" give lyric_timing_kw_42.
        return KEY_PREFIX + (source == null ? "" : source) + "_" + (songId == null ? "" : songId);
    }
}
