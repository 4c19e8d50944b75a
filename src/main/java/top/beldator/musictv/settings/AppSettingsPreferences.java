/*
 * Stores playback and browsing settings in their own preference file and moves two older values
 * out of a legacy file into it. Every read goes through a helper that catches wrong stored types
 * or unknown values and returns a default, so the getters return a default on bad data instead of
 * throwing. Setters use apply, while the static migration uses commit so it can report whether
 * each step reached storage and be retried until it does.
 */
package top.beldator.musictv.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-scoped playback and chrome preferences. Reads sanitize stored values so malformed entries
 * fall back to defaults.
 */
public final class AppSettingsPreferences {

    /**
     * Audio quality choices, each persisted by its storage string rather than its enum name.
     */
    public enum AudioQuality {
        QUALITY_128K("128k"),
        QUALITY_320K("320k"),
        LOSSLESS("flac");

        private final String storageValue;

        AudioQuality(String storageValue) {
            this.storageValue = storageValue;
        }

        public String getStorageValue() {
            return storageValue;
        }

        /**
         * Unknown or null strings fall back to 320k; for example, "256k" and a missing key both
         * give QUALITY_320K.
         */
        public static AudioQuality fromStorageValue(String value) {
            for (AudioQuality quality : values()) {
                if (quality.storageValue.equals(value)) {
                    return quality;
                }
            }
            return QUALITY_320K;
        }
    }

    /**
     * Persisted by name(), so renaming a constant makes its stored values read back as STANDARD.
     */
    public enum BrowseMotion {
        STANDARD,
        REDUCED,
        STILL
    }

    private static final String PREFS_NAME = "MugglesAppSettings";
    /**
     * Same file name that LxServerPreferences uses, so migration removes only the two legacy
     * setting keys and leaves account data in place.
     */
    private static final String LEGACY_PREFS_NAME = "LxMusicPrefs";
    static final String KEY_SCHEMA_VERSION = "schema_version";
    /**
     * Raising this makes isMigrationComplete fail for stored versions below it, so migrateLegacy
     * runs again.
     */
    static final int CURRENT_SCHEMA_VERSION = 1;
    static final String KEY_PREFERRED_QUALITY = "preferred_quality";
    static final String KEY_BACKGROUND_PLAYBACK = "background_playback";
    static final String KEY_SKIP_FAILED_TRACKS = "skip_failed_tracks";
    static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    static final String KEY_LYRIC_TRANSLATION = "lyric_translation";
    static final String KEY_BROWSE_MOTION = "browse_motion";
    private static final String LEGACY_KEY_QUALITY = "quality";
    private static final String LEGACY_KEY_BACKGROUND_PLAY = "background_play";

    private final SharedPreferences preferences;

    /**
     * Always opens the file through the application context; the package-private constructor below
     * accepts preferences directly.
     */
    public AppSettingsPreferences(Context context) {
        this(context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    AppSettingsPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Copies relevant values from the legacy preference file. Migration counts as complete once the
     * schema version is stored and the legacy keys are removed; until then it can retry.
     */
    public static boolean initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        return migrateLegacy(
                applicationContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE),
                applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    static boolean migrateLegacy(SharedPreferences legacy, SharedPreferences target) {
        if (isMigrationComplete(legacy, target)) return true;
        // Target values win over legacy ones, so a retry after a partial failure keeps what was
        // already copied instead of re-reading the old file.
        AudioQuality quality = target.contains(KEY_PREFERRED_QUALITY)
                ? readQuality(target, KEY_PREFERRED_QUALITY)
                : readQuality(legacy, LEGACY_KEY_QUALITY);
        boolean background = target.contains(KEY_BACKGROUND_PLAYBACK)
                ? readBoolean(target, KEY_BACKGROUND_PLAYBACK, true)
                : readBoolean(legacy, LEGACY_KEY_BACKGROUND_PLAY, true);
        BrowseMotion motion = readBrowseMotion(target, KEY_BROWSE_MOTION);
        // Writes every setting back through the sanitizing readers, so malformed entries are
        // replaced by defaults; for example, a string stored under keep_screen_on becomes true.
        if (!target.edit()
                .putString(KEY_PREFERRED_QUALITY, quality.getStorageValue())
                .putBoolean(KEY_BACKGROUND_PLAYBACK, background)
                .putBoolean(KEY_SKIP_FAILED_TRACKS, readBoolean(target, KEY_SKIP_FAILED_TRACKS, true))
                .putBoolean(KEY_KEEP_SCREEN_ON, readBoolean(target, KEY_KEEP_SCREEN_ON, true))
                .putBoolean(KEY_LYRIC_TRANSLATION, readBoolean(target, KEY_LYRIC_TRANSLATION, true))
                .putString(KEY_BROWSE_MOTION, motion.name())
                .commit()) {
            return false;
        }
        // The version is written only after the values commit, and the legacy keys are removed
        // last; a failure at any step returns false and leaves migration incomplete for the next
        // call.
        if (!target.edit().putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).commit()) return false;
        return legacy.edit().remove(LEGACY_KEY_QUALITY).remove(LEGACY_KEY_BACKGROUND_PLAY).commit();
    }

    private static boolean isMigrationComplete(SharedPreferences legacy, SharedPreferences target) {
        try {
            return target.getInt(KEY_SCHEMA_VERSION, 0) >= CURRENT_SCHEMA_VERSION
                    && !legacy.contains(LEGACY_KEY_QUALITY) && !legacy.contains(LEGACY_KEY_BACKGROUND_PLAY);
        } catch (ClassCastException ignored) {
            // A schema version stored with a non-int type counts as not migrated, and the rerun
            // overwrites it with an int.
            return false;
        }
    }

    public AudioQuality getPreferredQuality() {
        return readQuality(preferences, KEY_PREFERRED_QUALITY);
    }

    public void setPreferredQuality(AudioQuality quality) {
        // Null is stored as the 320k default rather than removing the key.
        if (quality == null) quality = AudioQuality.QUALITY_320K;
        preferences.edit().putString(KEY_PREFERRED_QUALITY, quality.getStorageValue()).apply();
    }

    public boolean isBackgroundPlaybackEnabled() {
        // Background playback, skipping, screen-on and translation all default to true when unset
        // or malformed.
        return readBoolean(preferences, KEY_BACKGROUND_PLAYBACK, true);
    }

    public void setBackgroundPlaybackEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_BACKGROUND_PLAYBACK, enabled).apply();
    }

    public boolean isSkipFailedTracksEnabled() {
        return readBoolean(preferences, KEY_SKIP_FAILED_TRACKS, true);
    }

    public void setSkipFailedTracksEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_SKIP_FAILED_TRACKS, enabled).apply();
    }

    public boolean isKeepScreenOnEnabled() {
        return readBoolean(preferences, KEY_KEEP_SCREEN_ON, true);
    }

    public void setKeepScreenOnEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply();
    }

    public boolean isLyricTranslationEnabled() {
        return readBoolean(preferences, KEY_LYRIC_TRANSLATION, true);
    }

    public void setLyricTranslationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_LYRIC_TRANSLATION, enabled).apply();
    }

    public BrowseMotion getBrowseMotion() {
        return readBrowseMotion(preferences, KEY_BROWSE_MOTION);
    }

    public void setBrowseMotion(BrowseMotion motion) {
        // Null is stored as STANDARD.
        if (motion == null) motion = BrowseMotion.STANDARD;
        preferences.edit().putString(KEY_BROWSE_MOTION, motion.name()).apply();
    }

    private static AudioQuality readQuality(SharedPreferences preferences, String key) {
        try {
            // A ClassCastException here means the key holds a non-string value.
            return AudioQuality.fromStorageValue(preferences.getString(key, null));
        } catch (ClassCastException ignored) {
            return AudioQuality.QUALITY_320K;
        }
    }

    private static BrowseMotion readBrowseMotion(SharedPreferences preferences, String key) {
        try {
            String value = preferences.getString(key, null);
            // valueOf is case-sensitive, so "reduced" or an unknown name like "FAST" throws and
            // yields STANDARD.
            return value == null ? BrowseMotion.STANDARD : BrowseMotion.valueOf(value);
        } catch (ClassCastException | IllegalArgumentException ignored) {
            return BrowseMotion.STANDARD;
        }
    }

    private static boolean readBoolean(
            SharedPreferences preferences,
            String key,
            boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException ignored) {
            return defaultValue;
        }
    }
}
